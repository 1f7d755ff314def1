/*
 * Bridges a Brightcove ExoPlayer view to an AppSdk measurement session. Listeners on the player's
 * event emitter turn playback, ad, buffering and app-control events into AppSdk play,
 * loadMetadata, setPlayheadPosition, stop, end and sendID3 calls. Play data and content metadata
 * come from an IMetaDataConsumer and are flattened into JSON strings, while ad metadata is built
 * here from event properties. The listeners are linked by shared mutable state: the ad state, the
 * metadata-loaded flags, the play flag, position and duration, and the current content type. Their
 * combined effect therefore depends on the order in which the player emits events. Two timers
 * watch playback, one reporting ad playhead seconds and one clearing state when the playhead
 * stalls, and the AppSdk instance and both timers are static, shared by every Plugin in the
 * process.
 */
package com.torvetia.appsdk.brcplugin;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.brightcove.player.display.ExoPlayerVideoDisplayComponent;
import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Component;
import com.brightcove.player.event.Default;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.model.CuePoint;
import com.brightcove.player.model.Source;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;
import com.google.android.exoplayer2.metadata.id3.GeobFrame;
import com.google.android.exoplayer2.metadata.id3.Id3Frame;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.torvetia.app.sdk.AppSdk;
import com.torvetia.app.sdk.IAppNotifier;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Nielsen plugin for the Brightcove player: listens to the player events and
 * forwards them to the Nielsen App SDK.
 */

@Emits(events = { })
@ListensFor(events = {
        "completed",
        "cuePoint",
        "didChangeList",
        "didSelectSource",
        "didPause",
        "didPlay",
        "didSeekTo",
        "didSetSource",
        "didSetVideo",
        "didStop",
        "progress",
        "willChangeVideo",
        "setVideo",
        "setSource",
        "play",
        "pause",
        "seekTo",
        "stop",
        "setCuePoint",
        "adProgress",
        "adStarted",
        "adCompleted",
        "adPaused",
        "adResumed",
        "videoDurationChanged",
        "bufferingStarted",
        "bufferingCompleted",
        "OPT_IN",
        "APP_DISABLE",
        "SETTINGS_REQUEST",
        "STATIC_CONTENT",
        "NETWORK_AVAILABLE_CHANGE"
    }
)

public class Plugin extends AbstractComponent implements Component,
        android.media.MediaPlayer.OnCompletionListener,
        android.media.MediaPlayer.OnErrorListener,
        IAppNotifier,  ExoPlayerVideoDisplayComponent.Id3MetadataListener {

    /* The Log tag. */
    public static final String TAG = Plugin.class.getSimpleName();
    private static final String mPluginVersion = "1.0.4";
    // Static, and set to the application context by each constructor that passes its checks; it is
    // the context given to any new AppSdk, so it must be set before appIntializeAppSdk builds one.
    private static Context mContext = null;

    /* The App SDK instance. */
    public static volatile AppSdk mAppSdk = null;

    // Settings kept so that OPT_IN and SETTINGS_REQUEST can re-run appIntializeAppSdk. The JSON
    // constructor stores the JSON text rather than the object, so when this is passed back it is a
    // String, not a JSONObject.
    private static Object mAppSdkConfig = "";
    // Read from the SDK at initialisation and, if still null or empty then, read again on the
    // first 2001 callback in onAppSdkEvent.
    private String mOptOutUrl = "";
    private String nuid = "unknown";
    private String idfa = "unknown";
    // These keep their defaults until appIntializeAppSdk succeeds; sdkVersion is the left side of
    // versionCompare in getMetaData, so whether an ad gets an asset id depends on it.
    private String sdkVersion = "0.0";

    /* Internal flags. */
    private boolean mAppSdkPlay = false;
    // URL recorded by appLoadMetaData from the event's source. Together with mLastDuration it lets
    // OnVideoDurationChangedListener drop a repeated duration event, and OnDidSetSourceListener
    // treats a different URL as a new video.
    private String mLastVideoUrl = "";
    // Duration in milliseconds as it was before the latest duration event overwrote videoDuration.
    private int mLastDuration = 0;
    // Latest PRIV ID3 owner string, cut to 249 characters, that arrived before play started. Only
    // one is kept, and OnDidSetSourceListener sends and clears it.
    private String savedId3Tag = "";
    // Copied from SET_CUE_POINT events by OnSetCuePointListener, together with adAssetId.
    private String adUrl = "";
    private String adAssetId = "";
    // Type written into metadata JSON. It is "content", or an ad position of "preroll", "midroll"
    // or "postroll", or "ad" from a cue point. Several listeners overwrite it, so its value
    // depends on event order.
    private String contentType = "";

    /* The Ad position type.*/
    private String adPositionType = "";
    // Ad playhead in whole seconds, updated by OnAdProgressListener only while the state is
    // AD_PROGRESS; the progress monitor compares it to detect a stalled ad.
    private int adPosition = 0;

    private VideoView videoView = null;
    // Must be a BrightcoveExoPlayerVideoView. The constructors and several listeners cast it to
    // reach the display component and the current position, and any other ViewGroup fails that
    // cast.
    private ViewGroup viewGroup = null;
    // Set true by OnCompletedListener when the playhead reaches the duration.
    private boolean playDone = false;

    // True once content metadata has been sent. Stop, end, ad start, ad completion and the stall
    // monitor clear it, so the next progress or duration event sends it again.
    private boolean loadMDDoneForContent = false;
    // True once ad metadata has been sent; cleared by ad progress, ad completion, stop, end and a
    // stall.
    private boolean loadMDDoneForAd = false;

    // Content duration in milliseconds: -1 until the first duration event, 0 after a source with a
    // new URL, otherwise the last reported duration. Zero or less means unknown, and the progress
    // listener then reports the clock instead of a position.
    private int videoDuration = -1;
    // Content playhead in milliseconds from PROGRESS events, clamped at zero; getAdContentType
    // reads it to place an ad.
    private int videoPosition = 0;

    /* The Brightcove event. */
    private Event originalEvent = null;

    // Supplies play data for AppSdk.play and the content metadata map; the play and content paths
    // call it directly.
    private IMetaDataConsumer mImetaDataConsumer = null;

    // Ad lifecycle states. AD_STOP applies before and after ads, AD_PROGRESS while an ad plays,
    // AD_BUFFERING while a playing ad buffers, and AD_PAUSED after a pause or a stall. Only
    // AD_PROGRESS makes the ad timer count.
    public enum AdState {
        AD_PROGRESS,
        AD_BUFFERING,
        AD_PAUSED,
        AD_STOP
    }

    // Starts at AD_STOP; only OnAdStartListener, OnAdResumedListener, OnAdProgressListener and the
    // end of ad buffering move it to AD_PROGRESS.
    private AdState mAdState = AdState.AD_STOP;

    // True from the start of the progress monitor until its task sees a stall. stopMonitorThread
    // cancels only while this is false, so a pause during steady playback leaves the monitor
    // running.
    private boolean mStartMonitoringThr = false;

    // Set true by a stop or by a stalled content playhead.
    private boolean appWentToBg = false;

    // Static progress-monitor timer; while it is set, appMonitorProgressHead does not start
    // another one.
    private static Timer monitorHeadTimer = null;

    // Static ad playhead timer; code that stops it cancels, purges and nulls it so the next ad can
    // start a fresh count.
    private static Timer monitorAdHeadTimer = null;

    // Whether monitoring is wanted; OnNetworkAvailableChangeListener reads it to choose between
    // starting and stopping the monitor.
    private volatile boolean mAppMonitorRunning = false;

    // Last content metadata JSON, kept so OnAdResumedListener can resend it after an ad.
    private String cachedContentMetaData = "";
    // Ad position type from the last getAdContentType call, reused while an ad is paused.
    private String cachedContentType = "";
    // Last content play data JSON, sent by appStartMeteringVideo on an ad resume.
    private String cachedPlayMetaData = "";

    // Last NETWORK_AVAILABLE_CHANGE value as received.
    private String mNetworkAvailableChange = "";

    // Last playhead sent from OnProgressListener, in seconds of playback or, for live, in epoch
    // seconds; a repeat of it is not sent.
    private int mCurrentContentPlayhead = -1;

    // Length in seconds reported for live or over-long streams; 86400 seconds spans the same time
    // as the 8.64E07 millisecond bound in getMetaData.
    private final int LIVESTREAM_LENGTH = 86400;

    // True once content progress has been seen under an active play, and false again after end.
    // This keeps OnCompletedListener and a postroll from calling end twice, or before any content
    // has played.
    private boolean shouldTriggerSdkEnd = false;

    /**
     * Register the event listeners for the plugin
     */
    private void initializeListeners() {
        // Called once from each constructor after its argument checks. Every handler shares this
        // instance's fields, so a new listener has to decide how it updates mAdState, the load
        // flags and mAppSdkPlay.
        Log.v(TAG, "Initializing Listeners");
        addListener("completed", new OnCompletedListener());
        addListener("cuePoint", new OnCuePointListener());
        addListener("didPause", new OnDidPauseListener());
        addListener("didPlay", new OnDidPlayListener());
        addListener("didSeekTo", new OnDidSeekToListener());
        addListener("didSetSource", new OnDidSetSourceListener());
        addListener("didSetVideo", new OnDidSetVideoListener());
        addListener("didStop", new OnDidStopListener());
        addListener("progress", new OnProgressListener());
        addListener("willChangeVideo", new OnWillChangeVideoListener());
        addListener("setVideo", new OnSetVideoListener());
        addListener("setSource", new OnSetSourceListener());
        addListener("play", new OnPlayListener());
        addListener("pause", new OnPauseListener());
        addListener("seekTo", new OnSeekToListener());
        addListener("stop", new OnStopListener());
        addListener("setCuePoint", new OnSetCuePointListener());
        addListener("adProgress", new OnAdProgressListener());
        addListener("adStarted", new OnAdStartListener());
        addListener("adCompleted", new OnAdCompleteListener());
        addListener("adPaused", new OnAdPausedListener());
        addListener("adResumed", new OnAdResumedListener());
        addListener("videoDurationChanged", new OnVideoDurationChangedListener());
        addListener("bufferingStarted", new OnBufferingStartedListener());
        addListener("bufferingCompleted", new OnBufferingCompletedListener());
        //register for the application specific events
        addListener("OPT_IN", new OnOptInOutListener());
        addListener("APP_DISABLE", new OnAppDisableListener());
        addListener("SETTINGS_REQUEST", new OnSettingsRequestListener());
        addListener("STATIC_CONTENT", new OnStaticContentListener());
        addListener("NETWORK_AVAILABLE_CHANGE", new OnNetworkAvailableChangeListener());
    }

    /**
     * Plugin constructor
     * @param eventEmitter    event emitter queues the process events on the handling thread.
     * @param context         Context
     * @param pBCVideoView    BrightcoveExoPlayerVideoView
     * @param appSdk     AppSDK object.
     * @param imetaDataConsumer   interface to fetch the metadata/playdata
     */
    public Plugin(EventEmitter eventEmitter, Context context, ViewGroup pBCVideoView, AppSdk appSdk, IMetaDataConsumer imetaDataConsumer) {
        super(eventEmitter, Plugin.class);
        // On a null argument the constructor returns before registering listeners or touching the
        // SDK, so this component handles no player events. The failure event goes to
        // pluginEventListener, which is still null here.
        if(eventEmitter == null || context == null || pBCVideoView == null || appSdk == null) {
            Log.e(TAG, "Plugin parameter is NULL");
            sendPluginEvent(PluginEventListener.PluginEvent.PLUGIN_INITIALISATION_FAILED);
            return;
        }
        viewGroup = pBCVideoView;
        videoView = new VideoView(context);

        mImetaDataConsumer = imetaDataConsumer;

        Log.d(TAG, "Initializing " + TAG + " version " + mPluginVersion);
        initializeListeners();

        mContext = context.getApplicationContext();
        // The given instance replaces any held in the static field from an earlier Plugin.
        // appIntializeAppSdk then finds it set and only validates it and reads its identifiers, so
        // the empty string is not used to build an SDK.
        mAppSdk = appSdk;
        mAppSdkConfig = "";
        appIntializeAppSdk("");
        // Throws ClassCastException unless the view is a BrightcoveExoPlayerVideoView with an
        // ExoPlayer display; the registration sends ID3 frames to onId3Metadata.
        ExoPlayerVideoDisplayComponent videoDisplayComponent = (ExoPlayerVideoDisplayComponent) ((BrightcoveExoPlayerVideoView) viewGroup).getVideoDisplay();
        videoDisplayComponent.setMetadataListener(this);
    }

    /**
     * Plugin constructor
     * @param eventEmitter    event emitter queues the process events on the handling thread.
     * @param context         Context
     * @param pBCVideoView    BrightcoveExoPlayerVideoView
     * @param appSdkConfig    User preferences in String format.
     * @param imetaDataConsumer   interface to fetch the metadata/playdata
     */
    public Plugin(EventEmitter eventEmitter, Context context, ViewGroup pBCVideoView, String appSdkConfig, IMetaDataConsumer imetaDataConsumer) {
        super(eventEmitter, Plugin.class);
        // An empty settings string is rejected here, unlike the AppSdk constructor, which passes
        // an empty string internally.
        if(eventEmitter == null || context == null || pBCVideoView == null || appSdkConfig == null || appSdkConfig.equals("")) {
            Log.e(TAG, "Plugin parameter is NULL");
            sendPluginEvent(PluginEventListener.PluginEvent.PLUGIN_INITIALISATION_FAILED);
            return;
        }
        viewGroup = pBCVideoView;
        videoView = new VideoView(context);

        mImetaDataConsumer = imetaDataConsumer;

        Log.d(TAG, "Initializing " + TAG + " version " + mPluginVersion);
        initializeListeners();

        mContext = context.getApplicationContext();
        mAppSdkConfig = appSdkConfig;
        // If another Plugin already set the static mAppSdk, that instance is reused, and these
        // settings remain only in mAppSdkConfig.
        appIntializeAppSdk(appSdkConfig);
        ExoPlayerVideoDisplayComponent videoDisplayComponent = (ExoPlayerVideoDisplayComponent) ((BrightcoveExoPlayerVideoView) viewGroup).getVideoDisplay();
        videoDisplayComponent.setMetadataListener(this);
    }

    /***
     * Plugin constructor
     * @param eventEmitter   event emitter queues the process events on the handling thread.
     * @param context        Context
     * @param pBCVideoView   BrightcoveExoPlayerVideoView
     * @param appSdkConfig   JSONObject
     * @param imetaDataConsumer   interface to fetch the metadata/playdata
     *
     */
    public Plugin(EventEmitter eventEmitter, Context context, ViewGroup pBCVideoView, JSONObject appSdkConfig, IMetaDataConsumer imetaDataConsumer) {
        super(eventEmitter, Plugin.class);
        if(eventEmitter == null || context == null || pBCVideoView == null || appSdkConfig == null || appSdkConfig.equals("")) {
            Log.e(TAG, "Plugin parameter is NULL");
            sendPluginEvent(PluginEventListener.PluginEvent.PLUGIN_INITIALISATION_FAILED);
            return;
        }
        viewGroup = pBCVideoView;
        videoView = new VideoView(context);

        mImetaDataConsumer = imetaDataConsumer;

        Log.d(TAG, "Initializing " + TAG + " version " + mPluginVersion);
        initializeListeners();

        mContext = context.getApplicationContext();
        // Stored as text, so later re-initialisation hands appIntializeAppSdk a String.
        mAppSdkConfig = appSdkConfig.toString();
        appIntializeAppSdk(appSdkConfig);

        ExoPlayerVideoDisplayComponent videoDisplayComponent = (ExoPlayerVideoDisplayComponent) ((BrightcoveExoPlayerVideoView) viewGroup).getVideoDisplay();
        videoDisplayComponent.setMetadataListener(this);
    }

    /**
     * Appmonitor ad playhead thread
     * @param startTimer true if thread is to be started else false
     */
    private synchronized void appMonitorAdPlayHead(boolean startTimer) {
        // Returns at once if a timer exists, so a second call neither starts another timer nor
        // resets the count. Stopping is done by callers, which cancel and null monitorAdHeadTimer.
        if (monitorAdHeadTimer != null) {
            return;
        }
        monitorAdHeadTimer = new Timer();
        TimerTask task = new TimerTask() {
            // Counts seconds of ad play for this timer only. The first run is immediate, so with
            // the state already AD_PROGRESS the reported positions are 1, 2, 3 and so on.
            // Buffering or a pause freezes the count without resetting it.
            int ticks = 0;

            public void run() {
                if (isAdPlaying()) {
                    ticks++;
                    if (mAppSdk != null) {
                        mAppSdk.setPlayheadPosition(ticks);
                        Log.v(TAG, "appMonitorAdPlayHead: adPosition = " + ticks);
                    }
                }
            }
        };
        // Fixed-rate scheduling every 1000 ms keeps the count close to wall-clock seconds even
        // when a run is delayed.
        monitorAdHeadTimer.scheduleAtFixedRate(task, 0, 1000);
    }

    /**
     * To check if the video ad is playing
     * @return  true if the video ad is playing
     */
    private boolean isAdPlaying() {
        return (mAdState == AdState.AD_PROGRESS);
    }

    /**
     * To check if the video ad is paused.
     * @return true if the video ad is paused
     */
    private boolean isAdPaused() {
        return (mAdState == AdState.AD_PAUSED);
    }

    /**
     * stop the thread
     */
    private synchronized void stopMonitorThread() {
        // Cancels only after the monitor task has flagged a stall, that is, when
        // mStartMonitoringThr is false. Timer.cancel may be called from inside the timer's own
        // task, which is how the stall path stops its own timer.
        if (monitorHeadTimer != null) {
            if (mStartMonitoringThr == false) {
                // Clears mAppMonitorRunning; because monitorHeadTimer is set, the call returns
                // before starting anything.
                appMonitorProgressHead(false, 0);
                monitorHeadTimer.cancel();
                monitorHeadTimer.purge();
                monitorHeadTimer = null;
            }
        }
    }

    /**
     * Appmonitor progress head for the content.
     * If the progress is not updated till timer interval, the monitoring is stopped
     * and the metadata flags are reset.
     * If the progress is getting updated, this thread will continue to run.
     * @param startTimer true if thread is to be started else false
     * @param contentPosition content position to keep a tag
     */
    private synchronized void appMonitorProgressHead(boolean startTimer, int contentPosition) {
        // The flag records the caller's request even when the timer already exists and the method
        // returns just below.
        if (startTimer == true) {
                mAppMonitorRunning = true;
        }
        else {
            mAppMonitorRunning = false;
        }
        if (monitorHeadTimer != null) {
            Log.v(TAG, "STOPPED appMonitorProgressHead thread ");
            return;
        }
        int startPosition;

        // The stall check starts from the ad position in seconds during an ad, and otherwise from
        // the content position in milliseconds.
        if (isAdPlaying()) {
            startPosition = adPosition;
        }
        else {
            startPosition = videoPosition;
        }

        Log.v(TAG, "START appMonitorProgressHead thread with contentPosition = " + startPosition);

        // Marks the monitor as live, so stopMonitorThread leaves it running until the task sees a
        // stall.
        mStartMonitoringThr = true;
        monitorHeadTimer = new Timer();
        TimerTask task = new TimerTask() {
            // The task runs every 500 ms but compares only on every fifth run, that is every 2.5
            // s.
            int ticks = 0;
            int contentPosition = startPosition;
            public void run() {
                if (isAdPlaying() ) {
                    ticks++;
                    if (ticks % 5 == 0) {
                        Log.d(TAG, "contentPosition = " + contentPosition + ", adPosition = " + adPosition);
                        // Example: the ad position was 12 at the last check. If it is now 14, the
                        // new value is kept; if it is still 12, the ad is taken as stalled.
                        if (contentPosition != adPosition) {
                            Log.d(TAG, "appMonitorProgressHead: adPosition is advancing ");
                            contentPosition = adPosition;
                        }
                        else {
                            Log.d(TAG, "appMonitorProgressHead: adPosition is stopped. Emit PAUSE event so that AppSdk can be called. ");
                            // Clearing the flag first lets stopMonitorThread below cancel this
                            // timer. The ad is marked paused and both load flags are cleared, so
                            // metadata is sent again when playback resumes.
                            mStartMonitoringThr = false;

                            if (mAdState == AdState.AD_PROGRESS) {
                                Log.v(TAG, "OnPauseListener - Ad is in Progress");
                                mAdState = AdState.AD_PAUSED;
                            }
                            loadMDDoneForContent = false;
                            loadMDDoneForAd = false;
                            stopMonitorThread();
                        }
                    }
                } else if (isAdPaused() == false) {
                    // The captured startTimer decides whether content is checked; a monitor
                    // started with false skips this branch.
                    if(startTimer) {
                        ticks++;
                        if (ticks % 5 == 0) {
                            Log.d(TAG, "contentPosition = " + contentPosition + ", videoPosition = " + videoPosition);
                            // Example: videoPosition was 10000 at the start. A value of 12500 at
                            // the next check means playback is advancing, and 12500 again 2.5 s
                            // later means it has stalled.
                            if (contentPosition != videoPosition) {
                                Log.d(TAG, "appMonitorProgressHead: videoPosition is advancing ");
                                contentPosition = videoPosition;
                            }
                            else {
                                Log.d(TAG, "appMonitorProgressHead: videoPosition is stopped. Emit STOP event so that AppSdk can be called. ");
                                mStartMonitoringThr = false;

                                // A stalled content playhead is handled like the app leaving the
                                // foreground. appWentToBg blocks the reset in
                                // OnWillChangeVideoListener, and the cleared load flags make the
                                // next progress event resend metadata.
                                appWentToBg = true;
                                loadMDDoneForContent = false;
                                loadMDDoneForAd = false;
                                stopMonitorThread();
                            }
                        }
                    }
                }
            }
        };
        monitorHeadTimer.scheduleAtFixedRate(task, 0, 500);
    }

    /**
     *  Interface to send the callbacks for AppSdk related events.
     */
    public void onAppSdkEvent(long timestamp, int event, String message) {
        // Every SDK callback is logged and forwarded to pluginEventListener. Code 2001 is also the
        // point at which the opt-out URL is fetched, if the one read at initialisation was null or
        // empty.
        Log.i("AppSdk", ">>>>CALLBACK<<<<Timestamp(" + String.valueOf(timestamp) +
                ") Code(" + String.valueOf(event) +
                ") Description(" + message + ")");
        sendAppSdkEvent(timestamp, event, message);
        if (event == 2001) {
            if ((mOptOutUrl == null) || mOptOutUrl.isEmpty()) {
                mOptOutUrl = mAppSdk.userOptOutURLString();
                Log.v(TAG, "mOptOutUrl available now ");
            }
        }
    }

    /**
     * Initialize the AppSdk object
     */
    public synchronized void appIntializeAppSdk(Object appSdkConfig) {
        // appSdkConfig must be non-null, because it is logged before any check.
        Log.v(TAG, appSdkConfig.toString());
        // An SDK is built only when none exists. Any argument that is not a JSONObject is cast to
        // String, so another type throws ClassCastException.
        if (mAppSdk == null) {
            if (appSdkConfig instanceof JSONObject) {
                mAppSdk = new AppSdk(mContext, (JSONObject) appSdkConfig, this);
            }
            else {
                mAppSdk = new AppSdk(mContext, (String) appSdkConfig, this);
            }
        }
        Log.v(TAG, "Plugin: appInitializeSppSdk  version = " + AppSdk.getMeterVersion());

        // For an invalid SDK only SDK_INITIALISATION_FAILED is sent, and the identifiers keep
        // their previous values. The invalid instance stays in mAppSdk, so a later
        // re-initialisation does not rebuild it.
        if (mAppSdk == null || mAppSdk.isValid() == false) {
            Log.e(TAG, "It failed in creating the App SDK framework");
            sendPluginEvent(PluginEventListener.PluginEvent.SDK_INITIALISATION_FAILED);
            return;
        }
        nuid = mAppSdk.getNielsenId();
        idfa = mAppSdk.getDeviceId();
        sdkVersion = AppSdk.getMeterVersion();
        mOptOutUrl = mAppSdk.userOptOutURLString();

        // Resets the type, so re-initialisation from OPT_IN or SETTINGS_REQUEST during an ad makes
        // the next metadata carry "content".
        contentType = "content";

        Log.v(TAG, String.format("Device information: Nuid(%s) IDFA(%s) Version(%s) UserOptOut(%s)", nuid, idfa, sdkVersion, mOptOutUrl));
    }

    /**
     * Notification interface implement
     */
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.v(TAG, "onCompletion");
    }

    /***
     * Get the opt out URL
     * @return Opt out URL
     */
    public String getOptOutUrl() {
        return mOptOutUrl;
    }

    /**
     *  Interface to handle error from media player.
     */
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true tells MediaPlayer that the error was handled, so onCompletion is not
        // called for it.
        Log.e(TAG, "onError: " + what + ", " + extra);
        // Using this API for monitoring the player error
        sendPluginEvent(PluginEventListener.PluginEvent.PLAYER_ERROR);
        return true;
    }

    /**
     * ID3 metadata callback
     */
    public void onId3Metadata(List<Id3Frame> list) {
        Log.v(TAG, "Id3MetadataListener" + list);
        // Only PRIV frames lead to an SDK call; the other kinds are only logged.
        if (list.isEmpty() == false) {
            for (Id3Frame frame : list) {
                if (frame instanceof TextInformationFrame) {
                    TextInformationFrame text = (TextInformationFrame) frame;
                    Log.v(TAG, String.format("ID3 TimedMetadata %s: description=%s, value=%s", text.id, text.description, text.value));
                } else if (frame instanceof PrivFrame) {
                    PrivFrame privFrame = (PrivFrame) frame;
                    String strID3 = privFrame.owner;
                    Log.v(TAG, "Priv id3 tag: " + strID3);
                    // Owner strings shorter than 249 characters are ignored, and longer ones are
                    // cut to their first 249 characters. Before play starts the tag is held in
                    // savedId3Tag, replacing any earlier one.
                    if (strID3 != null && strID3.length() >= 249
                    && mAppSdk != null) {
                        if (mAppSdkPlay == false) {
                            savedId3Tag = strID3.substring(0, 249);
                            Log.v(TAG, "OnId3Metadata: AppSdk play is not yet completed, so save Id3 " + savedId3Tag);
                        }
                        else {
                            mAppSdk.sendID3(strID3.substring(0, 249));
                        }
                    }
                } else if (frame instanceof GeobFrame) {
                    Log.v(TAG, "Geob id3 tag received.");
                } else {
                    Log.v(TAG, String.format("ID3 Key received %s", frame.id));
                }
            }
        }
    }

    /***
     * MUST DO: get the correct AdPosition(preroll/midroll/postroll) for the current ad before issuing the AppSdk.play API.
     * Basically prevdata should be 'ad' and currdata should be 'preroll/midroll/postroll' in play data
     *
     */
    private void getAdContentType() {
        // Both values are converted to whole seconds; a duration of zero or less is kept as it is,
        // so that -1 can be recognised below.
        Log.v(TAG, "getAdPosition videoPos = " + videoPosition + " videoDur = " + videoDuration);
        int videoPositionInSec = (videoPosition == 0 ? 0 : videoPosition / 1000);
        int videoDurationInSec = (videoDuration <= 0 ? videoDuration : videoDuration / 1000);

        // While an ad is paused, the position type chosen at its start is reused on resume.
        if (mAdState == AdState.AD_PAUSED) {
            contentType = cachedContentType;
            Log.v(TAG, "cached getAdPosition is " + contentType);
            return;
        }
        /*
        The following values will be always sent in seconds to App SDK android. Samples given below.
        (videoPositionInSec, videoDurationInSec) Call this as i.e., (videoPosition, duration)
        (0, 60) ===> videoPos should be "preroll"
        (10, 60) ===> videoPos should be "midroll"
        (58, 60) ===> videoPos should be "midroll"
        (60, 60) ===> videoPos should be "postroll"
        */
        if (videoPositionInSec <= 0) {
            contentType = "preroll";
        } else if (videoPositionInSec < videoDurationInSec - 1) {
            // The minus one lets the last second count as postroll: at 59 s of 60 s, 59 < 59
            // fails.
            contentType = "midroll";
        } else if (videoDurationInSec == -1) {
            // Reached with a position above zero and a duration of -1, not yet known; for example,
            // 5 s counts as midroll.
            contentType = "midroll";
        } else {
            // Also reached when the duration is 0 after a new source: at 5 s, 5 < -1 fails and 0
            // is not -1, so the ad is a postroll.
            contentType = "postroll";
        }
        // Cached so that a paused ad keeps this type when it resumes.
        cachedContentType = contentType;
        Log.v(TAG, "getAdPosition is " + contentType);
    }

    /**
     * Call AppSdk.loadMetadata() from here
     */
    private void appLoadCachedMetaData(String cachedMetaData) {
        // Nothing is sent until content metadata has been cached.
        if (cachedMetaData.isEmpty()) return;
        //should validate AppSdk before calling AppSdk Apis. Otherwise it will crash
        if (mAppSdk != null && mAppSdk.isValid()) {
            mAppSdk.loadMetadata(cachedMetaData);
            Log.v(TAG, "Sending cached metadata: + " + cachedMetaData);
        }
    }

    /***
     * Call AppSdk.play() from here.
     *
     */
    private void appStartMeteringVideo(Event event) {
        if (event == null) return;

        // The consumer's play data becomes a JSON object without a type key, because the second
        // argument to constructJSON is empty; an empty map still becomes a type-only object.
        Map<String, String> channelInfo = mImetaDataConsumer.getPlayData(event);
        if (channelInfo == null) {
            sendPluginEvent(PluginEventListener.PluginEvent.PROVIDED_PLUGIN_DATA_ERROR);
            Log.e(TAG, "appStartMeteringVideo: channelInfo map is empty");
            return;
        }

        String mediaJson = constructJSON(channelInfo, "");

        if (mediaJson == null || mediaJson.isEmpty()) {
            Log.v(TAG, "appStartMeteringVideo: tag JSON string is NULL or empty");
            return;
        }
        // Only content play data is kept, so an ad resume can restart content measurement with it.
        if (contentType.equals("content")) {
            cachedPlayMetaData = mediaJson;
        }

        // At most one play per session. mAppSdkPlay is set even when neither play call below is
        // made, for example on an adStarted event that carries an adId. Only appEndMeteringVideo
        // or a completed postroll clear it.
        if (mAppSdk != null && mAppSdk.isValid() && mAppSdkPlay == false) {
            // Plays this event's data when it carries a video, unless it is an adStarted event
            // with an adId.
            if (event.properties.containsKey("video") && (event.properties.containsKey("adId") == false || !event.getType().equals("adStarted"))) {
                mAppSdk.play(mediaJson);
            }
            // On an ad resume, the play data cached from content is sent.
            if (event.getType().equals("adResumed")) {
                mAppSdk.play(cachedPlayMetaData);
            }
            mAppSdkPlay = true;
        }
    }

    /***
     * Call AppSdk.loadMetadata() from here.
     *
     */
    private void appLoadMetaData(Event event) {
        if(event == null) return;
        // The URL recorded here is what the duplicate check in OnVideoDurationChangedListener
        // compares against; it is recorded even if the metadata then turns out empty.
        if (event.properties.containsKey("source")) {
            mLastVideoUrl = ((Source)event.properties.get("source")).getUrl();
        }
        Map<String, String> metadata = getMetaData(event);
        // An empty map is reported as PROVIDED_PLUGIN_DATA_ERROR. getMetaData returns one for an
        // ad when the SDK version check fails, and for events with neither ad nor video
        // properties.
        if (metadata == null || metadata.isEmpty()) {
            sendPluginEvent(PluginEventListener.PluginEvent.PROVIDED_PLUGIN_DATA_ERROR);
            Log.e(TAG, "appLoadMetaData: Metadata map is empty");
            return;
        }
        // The type key carries the current contentType, for example "midroll" during an ad.
        String metadataJsonString = constructJSON(metadata, contentType);

        if (metadataJsonString == null || metadataJsonString.isEmpty()) {
            Log.v(TAG, "appLoadMetaData: metaData JSON string is NULL or empty");
            return;
        }

        // Cached so OnAdResumedListener can resend it after an ad.
        if (contentType.equals("content")) {
            cachedContentMetaData = metadataJsonString;
        }

        if (mAppSdk != null && mAppSdk.isValid()) {
            mAppSdk.loadMetadata(metadataJsonString);
        }
    }

    /**
     * Generic API for app to use when
     * content is stopped/paused.
     * Call AppSdk.stop() from here.
     *
     */
    private void appStopMeteringVideo() {
        // stop leaves mAppSdkPlay set, so no new play call follows a pause or a midroll. Clearing
        // both load flags makes the next progress event send content metadata again.
        Log.v(TAG, "appStopMeteringVideo: mAppSdkPlay = " + mAppSdkPlay);
        if (mAppSdk != null) {
            mAppSdk.stop();
        }
        loadMDDoneForContent = false;
        loadMDDoneForAd = false;
        Log.v(TAG, "appStopMeteringVideo: loadMDDoneForContent set to false ");
    }

    /**
     * When app gets the PlayheadPosition = duration,
     * it is the case of video completed. Then this API
     * should be called.
     * Call AppSdk.end() from here.
     *
     */
    private void appEndMeteringVideo() {
        // Unlike stop, end also clears mAppSdkPlay and shouldTriggerSdkEnd, but only when an SDK
        // instance exists. The next didPlay, didSetSource or duration event can then call play
        // again.
        Log.v(TAG, "appEndMeteringVideo: mAppSdkPlay = " + mAppSdkPlay);
        if (mAppSdk != null) {
            mAppSdk.end();
            mAppSdkPlay = false;
            shouldTriggerSdkEnd = false;
        }
        loadMDDoneForContent = false;
        loadMDDoneForAd = false;
        Log.v(TAG, "appEndMeteringVideo: loadMDDoneForContent set to false ");
    }

    /***
     * Constructs the json string
     * @param configMap Map containing Metadata in key value format
     * @param param type of content.
     * @return JSON string
     */
    private String constructJSON(Map<String, String> configMap, String param) {
        // Example: entries {assetid=42} with a non-empty param and contentType "midroll" give
        // {"type":"midroll","assetid":"42"}, and with an empty param give {"assetid":"42"}. param
        // only decides whether the type key appears; its value comes from contentType.
        String metaDataInJSON = "";

        // An empty map yields the type-only object, whatever param is.
        if(configMap != null && configMap.isEmpty()) {
            metaDataInJSON = "{\"type\":\"" + contentType + "\"}";
            return metaDataInJSON;
        }
        Set set = configMap.entrySet();

        // Get an iterator
        Iterator i = set.iterator();

        if (i.hasNext() && !param.isEmpty()) {
            metaDataInJSON += "{\"type\":\"" + contentType + "\",";
        }else if(i.hasNext()){
            metaDataInJSON += "{";
        }

        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            // Keys and values are written as given between double quotes, in the map's iteration
            // order, which a HashMap does not fix.
            metaDataInJSON += "\"" + (String)entry.getKey() + "\":" + "\"" + (String)entry.getValue() + "\"";

            if (i.hasNext()) {
                metaDataInJSON += ",";
            }
        }

        // A non-empty map always opens an object above, so the closing brace is added exactly when
        // something was written.
        if(!metaDataInJSON.equalsIgnoreCase("")){
            metaDataInJSON += "}";
        }

        return metaDataInJSON;
    }

    /**
     * Builds the metadata map for the given ad or content event.
     * @param event Brightcove event
     * @return metadata map, or null if the event is null
     */
    public synchronized Map<String, String> getMetaData(Event event) {
        // Result by event: an adStarted event with a type gives ad metadata, and an event with
        // adTitle gives the ad id. An event with a video gives the consumer's content metadata
        // plus a length, and any other event gives an empty map.
        if (event == null) return null;

        Map<String, String> metaData = new HashMap<>();
        String adType = (String) event.properties.get("type");

        if (event.getType().equalsIgnoreCase("adStarted") && adType != null && !adType.isEmpty()) {
            // assetid is added only when versionCompare ranks sdkVersion at or above the given
            // string; otherwise the map stays empty.
            if (versionCompare(sdkVersion, "aa.5.0.0.0") >= 0) {
                if (adType.equalsIgnoreCase("linear")) {
                    // String.valueOf turns a missing adId into the text "null" rather than leaving
                    // the key out.
                    metaData.put("assetid", String.valueOf(event.properties.get("adId")));
                } else {
                    metaData.put("assetid", "non-linear");
                }
            }
        } else if (event.properties.containsKey("adTitle")) {
            if (versionCompare(sdkVersion, "aa.5.0.0.0") >= 0) {
                metaData.put("assetid", (String) event.properties.get("adId"));
            }
        } else if (event.properties.containsKey("video")) {
            // The consumer's map is used directly, and "length" is added to it.
            metaData = mImetaDataConsumer.getMetaData(event);
            String length = "";
            double duration;
            // The event's own duration, read as a whole number of milliseconds, is preferred;
            // videoDuration is the fallback.
            if (event.properties.containsKey("duration") && event.properties.get("duration") != null) {
                duration = ((Number) event.properties.get("duration")).longValue();
            } else {
                duration = videoDuration;
            }
            // the duration is in milliseconds, the length is sent in seconds
            if (!metaData.containsKey("length") && duration != 0.0) {
                // Example: 125400 ms gives "125". A value of -1 or of 86400000 ms or more gives
                // 86400. A length the consumer already supplied is kept, and a zero duration adds
                // none.
                length = (duration > 0.0 && duration < 8.64E07) ? "" + (int) (duration / 1000.0) : "" + LIVESTREAM_LENGTH;
                metaData.put("length", length);
            } else {
                Log.v(TAG, "VIDEO_DURATION not present in event");
            }
            Log.v(TAG, "LENGTH = " + length);
        } else {
            Log.v(TAG, "Event does not contain VIDEO ");
        }
        return metaData;
    }

    /**
     * Compares two dot separated version strings.
     * @return -1, 0 or 1 as the first version is lower, equal or higher
     */
    public Integer versionCompare(String version1, String version2) {
        // The first part that differs is compared as a decimal integer, or as text when it is not
        // one (such as the unknown version "0.0" against "aa.5.0.0.0"). Equal parts are matched as
        // strings and never parsed.
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        int i = 0;
        // skip the leading parts that are equal
        while (i < parts1.length && i < parts2.length && parts1[i].equals(parts2[i])) {
            i++;
        }
        // compare the first differing part numerically
        if (i < parts1.length && i < parts2.length) {
            try {
                // Example: "4.2" against "4.10" skips the equal "4", compares 2 with 10 and
                // returns -1. "4.2" against "4.2.1" falls through to the length rule and also
                // returns -1. "01" against "1" is 0, since the parts are unequal as text but equal
                // as numbers.
                return Integer.signum(Integer.valueOf(parts1[i]).compareTo(Integer.valueOf(parts2[i])));
            } catch (NumberFormatException e) {
                return Integer.signum(parts1[i].compareTo(parts2[i]));
            }
        }
        // otherwise the version with more parts is the higher one
        return Integer.signum(parts1.length - parts2.length);
    }

    /**
     * On Video Duration changed
     */
    public class OnVideoDurationChangedListener implements EventListener {

        @Default
        public void processEvent(Event event) {
            if(event == null){
                Log.e(TAG, "OnVideoDurationChangedListener: event is NULL");
                return;
            }
            Log.v(TAG, "OnVideoDurationChangedListener: " + event.properties);

            if (event.properties.containsKey("duration")) {

                // The old value is kept so that a repeat of the same duration for the same URL can
                // be recognised.
                mLastDuration = videoDuration;
                contentType = "content";
                videoDuration = event.getIntegerProperty("duration");

                String sourceurl = "";
                if (event.properties.containsKey("source")) {
                    sourceurl = ((Source) event.properties.get("source")).getUrl();
                }

                Log.v(TAG, "OnVideoDurationChangedListener: videoDuration = " + videoDuration);

                if (mAppSdkPlay == false) {
                    appStartMeteringVideo(event);
                }

                // Example: a second event with 60000 ms for the URL already loaded returns here
                // without sending metadata.
                if (loadMDDoneForContent == true && mLastDuration == videoDuration && mLastVideoUrl.equals(sourceurl)) {
                    Log.v(TAG, "OnVideoDurationChangedListener: Looks like a duplicate VIDEO_DURATION_CHANGED event");
                    return;
                }

                // No content metadata is sent during an ad, although videoDuration and contentType
                // have already been updated.
                if (mAdState == AdState.AD_PROGRESS) {
                    Log.v(TAG, "OnVideoDurationChangedListener: Ad is in progress, so ignore VIDEO_DURATION_CHANGED event");
                    return;
                }

                if (loadMDDoneForContent == false) {
                    appLoadMetaData(event);
                    loadMDDoneForContent = true;
                }
                Log.v(TAG, "OnVideoDurationChangedListener: loadMDDoneForContent set to true ");
            }
        }
    }

    /**
     * On Content Stopped
     */
    public class OnStopListener implements EventListener {

        public void processEvent(Event event) {
            // Stops measurement and marks the app as backgrounded; if an ad is playing, its timer
            // is removed as well.
            Log.v(TAG, "OnStopListener: " + event.properties);

            appStopMeteringVideo();

            Log.v(TAG, "OnStopListener - app has gone to background ");
            appWentToBg = true;

            if (mAdState == AdState.AD_PROGRESS) {
                Log.v(TAG, "OnStopListener: ad is in progress, so call ad stop ");
                mAdState = AdState.AD_STOP;
                // Called before cancel so that monitorAdHeadTimer is non-null: it creates and
                // schedules a timer when none exists and otherwise returns.
                appMonitorAdPlayHead(false);
                monitorAdHeadTimer.cancel();
                monitorAdHeadTimer.purge();
                monitorAdHeadTimer = null;
            }
            stopMonitorThread();
        }
    }

    /**
     * Interface to receive the STATIC_CONTENT event from the Brightcove.
     */
    public class OnStaticContentListener implements EventListener {

        public void processEvent(Event event) {
            if (event == null) {
                Log.e(TAG, "OnStaticContentListener: event is NULL ");
                return;
            }
            Log.v(TAG, "OnStaticContentListener: " + event.properties);

            // The property is passed to loadMetadata as it is and must be a non-null String.
            String staticContent = (String) event.properties.get("STATIC_CONTENT");
            if (mAppSdk != null && !staticContent.isEmpty() && !staticContent.equals("")) {
                mAppSdk.loadMetadata(staticContent);
            }
        }
    }

    /**
     * Interface to receive the SETTINGS_REQUEST event from the Brightcove.
     */
    public class OnSettingsRequestListener implements EventListener {
        @Override
        public void processEvent(Event event) {
            if(event == null){
                Log.e(TAG, "OnSettingsRequestListener: event is NULL");
                return;
            }
            // The new settings replace mAppSdkConfig. While mAppSdk holds an instance, no new
            // AppSdk is built from them, and only the identifiers are read again.
            mAppSdkConfig = (String) event.properties.get("SETTINGS_REQUEST");
            appIntializeAppSdk(mAppSdkConfig);
        }
    }

    /**
     * Interface to receive the SET_VIDEO event from the Brightcove.
     */
    public class OnSetVideoListener implements EventListener {
        @Override
        public void processEvent(Event event) {
            Log.v(TAG, "OnSetVideoListener: " + event.properties);
        }
    }

    /**
     * Interface to receive the SET_SOURCE event from the Brightcove.
     */
    public class OnSetSourceListener implements EventListener {

        public void processEvent(Event event) {
            Log.v(TAG, "OnSetSourceListener: " + event.properties);
        }
    }

    /**
     * Interface to receive the SET_CUE_POINT event from the Brightcove.
     */
    public class OnSetCuePointListener implements EventListener {

        public void processEvent(Event event) {
            if(event == null){
                Log.e(TAG, "OnSetCuePointListener: event is NULL");
                return;
            }
            Log.v(TAG, "OnSetCuePointListener: " + event.properties);
            adUrl = (String) event.properties.get("url");
            adAssetId = (String) event.properties.get("assetId");
            Log.v(TAG, "adUrl:" + adUrl + " ;assetId:" + adAssetId);
        }
    }

    /**
     * Interface to receive the SEEK_TO event from the Brightcove.
     */
    public class OnSeekToListener implements EventListener {

        public void processEvent(Event event) {
            Log.v(TAG, "OnSeekToListener: " + event.properties);
        }
    }

    /**
     * Interface to receive the PROGRESS event from the Brightcove.
     */
    public class OnProgressListener implements EventListener {
        /**
         * Counts progress events for the lifetime of this listener and is not reset, so only
         * even-numbered events go on to report a playhead.
         */
        int ticks = 0;
        @Default
        public void processEvent(Event event) {
            if(event == null){
                Log.e(TAG, "OnProgressListener: event is NULL");
                return;
            }
            Log.v(TAG, "OnProgressListener: " + event.properties);

            // playheadPosition must be an Integer for this cast. It is stored before the play
            // check, so getAdContentType can place ads even before measurement starts.
            int currentPosition = (int)event.properties.get("playheadPosition");
            videoPosition = currentPosition;
            Log.v(TAG, "PLAYHEADPOS = " + videoPosition + "duration = " + videoDuration);
            // A negative position counts as zero.
            if(videoPosition < 0) videoPosition = 0;

            if (mAppSdkPlay == false) {
                Log.v(TAG, "OnProgressListener: AppSdk play is not yet completed, so return");
                return;
            }

            // From here, content progress has been seen under an active play, which lets
            // OnCompletedListener or a postroll call end later.
            shouldTriggerSdkEnd = true;
            // -1, or 0 after a new source, means the duration is not yet known, and then neither
            // end check applies.
            if (videoDuration > 0 && videoPosition > videoDuration) {
                Log.e(TAG, "Receiving PROGRESS event after the video duration is completed");
                shouldTriggerSdkEnd = false;
                appEndMeteringVideo();
                return;
            }
            // A match in whole seconds also counts as the end. For example, a duration of 60500
            // and a position of 60100 give 60 == 60, so end is called before the completed event
            // arrives.
            if (videoDuration > 0 && ((videoPosition / 1000) == (videoDuration / 1000))) {
                Log.e(TAG, "Video PROGRESS equal to video duration hence completed");
                shouldTriggerSdkEnd = false;
                appEndMeteringVideo();
                return;
            }

            // Content metadata is resent after anything has cleared the flag, such as an ad, a
            // pause or a stall. A leftover AD_PROGRESS is reset because content is playing again.
            if (loadMDDoneForContent == false) {
                Log.v(TAG, "Received a PROGRESS without DID_SET_SOURCE or VIDEO_CHANGE_DURATION");
                if (mAdState == AdState.AD_PROGRESS) {
                    mAdState = AdState.AD_STOP;
                }
                contentType = "content";
                appLoadMetaData(event);
                loadMDDoneForContent = true;
                if (event.properties.containsKey("duration")) {
                    // This cast also requires an Integer.
                    videoDuration = (int) event.properties.get("duration");
                }
                Log.v(TAG, "OnProgressListener: VideoDuration = " + videoDuration);
            }

            // From here the value is in whole seconds.
            currentPosition = videoPosition / 1000;

            if(++ticks % 2 != 0) return;

            // A second that has already been reported is not sent again.
            if(currentPosition==mCurrentContentPlayhead) return;

            // without a known duration the stream is live, so the wall clock time is reported
            if (videoDuration <= 0) {
                // Milliseconds since the epoch, divided down to whole seconds.
                long nowInSeconds = Calendar.getInstance().getTimeInMillis() / 1000;
                if(mAppSdk != null) mAppSdk.setPlayheadPosition(nowInSeconds);
                mCurrentContentPlayhead = (int) nowInSeconds;
            } else {
                if(mAppSdk != null) mAppSdk.setPlayheadPosition(currentPosition);
                mCurrentContentPlayhead = currentPosition;
            }
        }
    }

    /**
     * Interface to receive the PLAY event from the Brightcove.
     */
    public class OnPlayListener implements EventListener {

        public void processEvent(Event event) {
            Log.v(TAG, "OnPlayListener: " + event.properties);
        }
    }

    /**
     * Interface to receive the PAUSE event from the Brightcove.
     */
    public class OnPauseListener implements EventListener {

        public void processEvent(Event event) {
            Log.v(TAG, "OnPauseListener: " + event.properties);

            // A pause during an ad marks it paused, so getAdContentType reuses the cached type on
            // resume. Measurement is then stopped, and so is the monitor if it has flagged a
            // stall.
            if (mAdState == AdState.AD_PROGRESS) {
                Log.v(TAG, "OnPauseListener - Ad is in Progress");
                mAdState = AdState.AD_PAUSED;
            }
            appStopMeteringVideo();
            stopMonitorThread();
        }
    }

    /**
     * Interface to receive the userOptOut event from the Brightcove.
     */
    public class OnOptInOutListener implements EventListener {

        public void processEvent(Event event) {
            if (event == null) {
                Log.e(TAG, "OnOptInOutListener: event is NULL");
                return;
            }

            Log.v(TAG, "Opt In event recvd" + event.properties);
            // The value must be a non-null String; an empty one skips the userOptOut call.
            String optOutStatus = (String) event.properties.get("OPT_IN");
            Log.v(TAG, "OptOut value changed: " +  optOutStatus);

            // Re-initialisation runs first, so the identifiers and opt-out URL are read again from
            // the current SDK before the choice is passed on.
            appIntializeAppSdk(mAppSdkConfig);

            if(mAppSdk != null && !optOutStatus.isEmpty()){
                mAppSdk.userOptOut(optOutStatus);
            }

        }
    }

    /**
     * Interface to receive the NETWORK_AVAILABLE_CHANGE event from the Brightcove.
     */
    public class OnNetworkAvailableChangeListener implements EventListener {

        public void processEvent(Event event) {
            if(event == null) {
                Log.e(TAG, "OnNetworkAvailableChangeListener: event is NULL ");
                return;
            }
            Log.v(TAG, "OnNetworkAvailableChangeListener: " + event.properties);
            mNetworkAvailableChange = (String) event.properties.get("NETWORK_AVAILABLE_CHANGE");
            // Compared case-sensitively: only "TRUE" starts monitoring and only "FALSE" stops it,
            // and any other value changes nothing.
            if (mNetworkAvailableChange.equals("TRUE") && (mAppMonitorRunning == false)) {
                appMonitorProgressHead(true, videoPosition);
            }
            if (mNetworkAvailableChange.equals("FALSE") && (mAppMonitorRunning == true)) {
                Log.v(TAG, "OnNetworkAvailableListener: Stop monitoring");
                // Clears mAppMonitorRunning, and, as in stopMonitorThread, makes sure a timer
                // object exists so the cancel below does not meet null.
                appMonitorProgressHead(false, 0);
                monitorHeadTimer.cancel();
                monitorHeadTimer.purge();
                monitorHeadTimer = null;
            }
        }
    }

    /**
     * Interface to receive the DID_STOP event from the Brightcove.
     */
    public class OnDidStopListener implements EventListener {

        @Default
        public void processEvent(Event event) {
            if(event == null) {
                Log.e(TAG, "OnDidStopListener: event is NULL");
                return;
            }
            Log.v(TAG, "OnDidStopListener: " + event.properties);
        }
    }

    /**
     * Interface to receive the DID_SET_VIDEO event from the Brightcove.
     */
    public class OnDidSetVideoListener implements EventListener {

        public void processEvent(Event event) {
            if(event == null){
                Log.e(TAG, "OnDidSetVideoListener: event is NULL");
                return;
            }
            Log.v(TAG, "OnDidSetVideoListener: " + event.properties);
        }
    }

    /**
     * Interface to receive the DID_SET_SOURCE event from the Brightcove.
     */
    public class OnDidSetSourceListener implements EventListener {

        public void processEvent(Event event) {
            if(event == null){
                Log.e(TAG, "OnDidSetSourceListener: event is NULL");
                return;
            }
            Log.v(TAG, "OnDidSetSourceListener: " + event.properties);
            // A new source always counts as content.
            contentType = "content";
            Log.v(TAG, "OnDidSetSourceListener: ContentType changed to " + contentType);
            Log.v(TAG, "OnDidSetSourceListener: duration = " + videoDuration + "position = " + videoPosition);

            String videoURL = "";
            if (event.properties.containsKey("source")) {
                videoURL = ((Source) event.properties.get("source")).getUrl();
            }
            // A URL that differs from the last metadata load is a new video. The position is read
            // from the view and the duration set to 0, meaning unknown, which also holds back the
            // metadata load below.
            if (mLastVideoUrl.equals(videoURL) == false) {
                videoPosition = ((BrightcoveExoPlayerVideoView) viewGroup).getCurrentPosition();
                videoDuration = 0;
            }

            Log.v(TAG, "OnDidSetSourceListener: Current videoPosition = " + videoPosition + ", videoDuration = " + videoDuration);

            // Play is attempted before metadata; nothing is played if a play is already active.
            appStartMeteringVideo(event);

            Log.v(TAG, "OnDidSetSourceListener: loadMDDoneForContent = " + loadMDDoneForContent);
            // Metadata is sent here only when the duration is known, which means the same URL as
            // before; otherwise a later duration or progress event sends it.
            if (loadMDDoneForContent == false && videoDuration > 0) {
                appLoadMetaData(event);
                loadMDDoneForContent = true;
                Log.v(TAG, "OnDidSetSourceListener: loadMDDoneForContent is set to true ");
            }
            // send saved id3 tag
            if (mAppSdk != null && !savedId3Tag.isEmpty()) {
                mAppSdk.sendID3(savedId3Tag);
                savedId3Tag = "";
            }
        }
    }

    /**
     * Interface to receive the DID_SEEK_TO event from the Brightcove.
     */
    public class OnDidSeekToListener implements EventListener {

        public void processEvent(Event event) {
            if(event == null){
                Log.e(TAG, "OnDidSeekToListener: event is NULL");
                return;
            }
            Log.v(TAG, "OnDidSeekToListener: " + event.properties);
        }
    }

    /**
     * Interface to receive the DID_PLAY event from the Brightcove.
     */
    public class OnDidPlayListener implements EventListener {

        public void processEvent(Event event) {
            if(event == null){
                Log.e(TAG, "OnDidPlayListener: event is NULL");
                return;
            }
            Log.v(TAG, "OnDidPlayListener: " + event.properties);
            // Starts measurement once per session; later didPlay events leave it alone.
            if (mAppSdkPlay == false) {
                appStartMeteringVideo(event);
            }
        }
    }

    /**
     * Interface to receive the DID_PAUSE event from the Brightcove.
     */
    public class OnDidPauseListener implements EventListener {

        public void processEvent(Event event) {
            if(event == null){
                Log.e(TAG, "OnDidPauseListener: event is NULL");
                return;
            }
            Log.v(TAG, "OnDidPauseListener: " + event.properties);
        }
    }

    /**
     * Interface to receive the CUE_POINT event from the Brightcove.
     */
    public class OnCuePointListener implements EventListener {

        public void processEvent(Event event) {
            if(event == null){
                Log.e(TAG, "OnCuePointListener: event is NULL");
                return;
            }
            Log.v(TAG, "OnCuePointListener: " + event.properties);

            // The original event and the cue point list are read from the properties; the list
            // must be present.
            originalEvent = (Event) event.properties.get("original");
            List<CuePoint> cuePoints = (List<CuePoint>) event.properties.get("cue_points");

            // Only the first ad cue point decides the type. BEFORE, POINT_IN_TIME and AFTER map to
            // preroll, midroll and postroll, and any other position maps to "ad".
            // OnAdStartListener later replaces this value with its own position-based result.
            for (CuePoint cuePoint : cuePoints) {
                if (cuePoint.getType().equals("ad") == false) {
                    continue;
                }
                String posType = cuePoint.getPositionType().toString();
                if (posType.equals("POINT_IN_TIME")) {
                    contentType = "midroll";
                } else if (posType.equals("BEFORE")) {
                    contentType = "preroll";
                } else if (posType.equals("AFTER")) {
                    contentType = "postroll";
                } else {
                    contentType = "ad";
                }
                Log.v(TAG, "OnCuePointListener contentType is changed to: " + contentType);
                break;
            }
            Log.v(TAG, "OnCuePointListener: " + contentType);
        }
    }

    /**
     * Interface to receive the COMPLETED event from the Brightcove.
     */
    public class OnCompletedListener implements EventListener {
        @Default
        public void processEvent(Event event) {
            if(event == null){
                return;
            }
            Log.v(TAG, "OnCompletedListener: " + event.properties);
            // A duration, when present, must be an Integer for this cast; both values are in
            // milliseconds.
            long duration = event.properties.containsKey("duration")?
                    (int)event.properties.get("duration") : 0;

            long playheadPos = 0;
            // playheadPosition may arrive as an Integer or a Long, so each type is unboxed
            // separately.
            if (event.properties.containsKey("playheadPosition")) {
                if(event.properties.get("playheadPosition") instanceof Integer) {
                    Log.v(TAG, "Playheadposition is of type Integer");
                    playheadPos = (int) event.properties.get("playheadPosition");
                }else {
                    Log.v(TAG, "Playheadposition is of type Long");
                    playheadPos = (long) event.properties.get("playheadPosition");
                }
            }

            // Example: a duration of 60000 and a playhead of 59999 count as finished. With neither
            // property, 0 >= -1 also counts.
            if (playheadPos >= duration-1) {
                playDone = true;
                videoPosition = 0;

                // end is sent only if content progress has been seen and end was not already
                // called from OnProgressListener or a postroll.
                if (shouldTriggerSdkEnd) {
                    appEndMeteringVideo();
                }
            }

            Log.v(TAG, "OnCompletedListener: playDone = " + playDone);
        }
    }

    /*
     * Buffering event listeners
     */
    public class OnBufferingStartedListener implements EventListener {

        public void processEvent(Event event) {

            Log.v(TAG, "OnBuffering Started " + event);
            // Buffering inside an ad gets its own state, so the ad timer stops counting; buffering
            // outside an ad changes nothing.
            if (mAdState == AdState.AD_PROGRESS) {
                mAdState = AdState.AD_BUFFERING;
            }
        }
    }

    public class OnBufferingCompletedListener implements EventListener {

        public void processEvent(Event event) {

            Log.v(TAG, "OnBuffering Completed " + event);
            // Only an ad that was buffering goes back to AD_PROGRESS.
            if (mAdState == AdState.AD_BUFFERING) {
                mAdState = AdState.AD_PROGRESS;
            }
        }
    }

    /**
     * To enable/disable the AppDisable API
     */
    public class OnAppDisableListener implements EventListener {
        @Override
        public void processEvent(Event event) {
            if(event == null) {
                Log.e(TAG, "OnAppDisableListener: event is NULL");
                return;
            }

            Log.v(TAG, "APP_DISABLE event received " + event.properties);
            String appDisable = (String) event.properties.get("APP_DISABLE");
            Log.v(TAG, "appDisable value is " +  appDisable);
            if(mAppSdk != null) {
                // Any value other than "TRUE", ignoring case, passes false; the value must be a
                // non-null String.
                mAppSdk.appDisableApi(appDisable.equalsIgnoreCase("TRUE"));
            }
        }
    }

    public class OnAdStartListener implements EventListener {

        public void processEvent(Event event) {
            if(event == null){
                Log.e(TAG, "OnAdStartListener: event is NULL");
                return;
            }

            if(viewGroup == null){
                Log.e(TAG, "OnAdStartListener: BrightcoveExoPlayerVideoView is NULL");
                return;
            }

            Log.v(TAG, "OnAdStartListener called " + event.properties);
            // Read only for logging; the ad's position type comes from getAdContentType.
            int currentPosition = ((BrightcoveExoPlayerVideoView)viewGroup).getCurrentPosition()/1000;
            Log.v(TAG, "OnAdStartListener videoPos = " + videoPosition/1000 +
                    " videoDuration = " + videoDuration/1000 + " in secs");
            Log.v(TAG, "OnAdStartListener videoPos = " + currentPosition);

            // Sets contentType from the content position, unless the ad is paused.
            getAdContentType();

            // A midroll interrupts content measurement with stop. mAppSdkPlay stays true, so the
            // call to appStartMeteringVideo below does not play again.
            if (contentType.equalsIgnoreCase("midroll")) {
                appStopMeteringVideo();
            }

            // A postroll after real content progress closes the content session with end, which
            // frees the next play.
            if (contentType.equalsIgnoreCase("postroll") && shouldTriggerSdkEnd) {
                appEndMeteringVideo();
            }

            appStartMeteringVideo(event);

            // Ad metadata goes out once per ad, and clearing the content flag makes content
            // metadata go out again after the ad.
            if (loadMDDoneForAd == false) {
                appLoadMetaData(event);
                loadMDDoneForContent = false;
                loadMDDoneForAd = true;
            }
            Log.v(TAG, "OnAdStartListener: loadMDDoneForContent set to false ");

            // Any earlier ad timer is discarded, so this ad's count starts from zero.
            if (monitorAdHeadTimer !=null) {
                monitorAdHeadTimer.cancel();
                monitorAdHeadTimer.purge();
                monitorAdHeadTimer = null;
            }

            // The state is set before the timer starts, so the timer's immediate first run already
            // counts.
            mAdState = AdState.AD_PROGRESS;
            appMonitorAdPlayHead(true);
        }
    }

    /**
     * Interface to receive the AD_RESUME event from the Brightcove.
     */
    public class OnAdResumedListener implements EventListener {

        public void processEvent(Event event) {
            Log.v(TAG, "OnAdResumedListener: " + event.properties);

            // If the ad is already in progress, this resume is a repeat.
            if (mAdState == AdState.AD_PROGRESS) {
                Log.v(TAG, "This is a duplicate AD_RESUME event ");
                return;
            }

            // With no active play, this sends the cached content play data.
            appStartMeteringVideo(event);

            Log.v(TAG, "OnAdResumedListener: loadMDDoneForContent = " + loadMDDoneForContent);
            // Cached content metadata is resent when an ad start or a stall has cleared the
            // content flag.
            if (loadMDDoneForContent == false) {
                appLoadCachedMetaData(cachedContentMetaData);
            }

            // The ad is normally AD_PAUSED here, so the type cached at its start is reused.
            getAdContentType();

            // Ad metadata is sent again only if an ad progress or completion has cleared the flag.
            if (contentType.equals("content") == false && loadMDDoneForAd == false) {
                appLoadMetaData(event);
                loadMDDoneForAd = true;
            }

            mAdState = AdState.AD_PROGRESS;
            // The content flag stays cleared, so content metadata goes out once the ad is over.
            loadMDDoneForContent = false;
        }
    }

    /**
     * Interface to receive the AD_PROGRESS event from the Brightcove.
     */
    public class OnAdProgressListener implements EventListener {
        /**
         * Last ad playhead in milliseconds.
         */
        int adPlayhead = 0;
        @Default
        public void processEvent(Event event) {
            if(event == null){
                Log.e(TAG, "OnAdProgressListener: event is NULL");
                return;
            }

            // Only a playing ad updates the position; milliseconds become whole seconds, so 4500
            // gives 4.
            if(mAdState == AdState.AD_PROGRESS){
                adPlayhead = (int) event.properties.get("playheadPosition");
                adPosition = adPlayhead == 0 ? 0 : adPlayhead/1000;
            }
            Log.v(TAG, "AD PLAYHEADPOS = " + adPosition);

            if (mAppSdkPlay == false) {
                Log.v(TAG, "OnAdProgressListener: AppSdk loadmetadata is not yet completed, so return");
                return;
            }

            // Any ad progress after play has started marks the ad as playing again, even from
            // paused or buffering. It also clears the ad flag, so a later resume resends ad
            // metadata.
            if (mAdState != AdState.AD_PROGRESS) {
                mAdState = AdState.AD_PROGRESS;
            }
            loadMDDoneForAd = false;
        }
    }

    /**
     * Interface to receive the AD_PAUSE event from the Brightcove.
     */
    public class OnAdPausedListener implements EventListener {

        public void processEvent(Event event) {
            Log.v(TAG, "OnAdPausedListener: mAdState = " + mAdState + "; properties = " + event.properties);

            // Only a playing ad becomes paused; buffering and stopped states stay as they are.
            if (mAdState == AdState.AD_PROGRESS) {
                Log.v(TAG, "OnAdPauseListener - Ad is in Progress");
                mAdState = AdState.AD_PAUSED;
            }
            stopMonitorThread();
        }
    }

    /**
     * Interface to receive the AD_COMPLETED event from the Brightcove.
     */
    public class OnAdCompleteListener implements EventListener {

        public void processEvent(Event event) {
            Log.v(TAG, "OnAdCompletedListener called ");

            // Called so that a timer exists before the cancel below; the count is not carried over
            // to the next ad.
            appMonitorAdPlayHead(false);
            monitorAdHeadTimer.cancel();
            monitorAdHeadTimer.purge();
            monitorAdHeadTimer = null;

            // If the ad was still playing, content metadata must be sent again for the content
            // that follows.
            if (mAdState == AdState.AD_PROGRESS) {
                loadMDDoneForContent = false;
            }
            loadMDDoneForAd = false;
            mAdState = AdState.AD_STOP;
            Log.v(TAG, "OnAdCompleteListener: loadMDDoneForContent is set to " + loadMDDoneForContent);

            // contentType is whatever the last listener set. After a postroll start it is
            // "postroll", unless a duration or source event arrived in between.
            if(contentType.equalsIgnoreCase("postroll")){
                appStopMeteringVideo();//Call this API in Ad completion flow
                mAppSdkPlay = false; //allow the next play call
            }
        }
    }

    // Receives plugin status events and forwarded SDK callbacks; events sent while it is null,
    // including any raised inside a constructor, are dropped.
    private PluginEventListener pluginEventListener;
    public PluginEventListener getPluginEventListener() {
        return pluginEventListener;
    }
    public void setPluginEventListener(PluginEventListener pluginEventListener) {
        this.pluginEventListener = pluginEventListener;
    }

    /**
     * To send the plugin initialization status.
     * @param event PluginEvent
     */
    private void sendPluginEvent(PluginEventListener.PluginEvent event) {
        if(pluginEventListener != null) {
            pluginEventListener.onPluginEvent(event);
        }
    }

    /**
     * To send the appsdk callbacks to the application.
     * @param timestamp timestamp
     * @param code event code
     * @param description event description
     */
    private void sendAppSdkEvent(long timestamp, int code, String description) {
        if(pluginEventListener != null) {
            pluginEventListener.onAppSdkEvent(timestamp, code, description);
        }
    }

    /**
     *  This event is sent before the current video is replaced by the next video.
     *  This can be used during continuous playback scenario when a new item is being loaded.
     */
    public class OnWillChangeVideoListener implements EventListener {

        public void processEvent(Event event) {
            Log.v(TAG, "OnWillChangeVideoListener: " + event.properties);
            // appWentToBg is only ever set to true in this class, so after a stop or a stalled
            // playhead, video changes no longer reset the position or the ad state.
            if(!appWentToBg) {
                //if app has gone to background, it should not check app state
                videoPosition = 0;
                Log.v(TAG, "OnWillChangeVideoListener: videoPosition = " + videoPosition + ", videoDuration = " + videoDuration);

                Log.v(TAG, "OnWillChangeVideoListener: mAdState = " + mAdState);
                mAdState = AdState.AD_STOP;
                Log.v(TAG, "OnWillChangeVideoListener: Changed mAdState = " + mAdState);
            }
        }
    }
}
