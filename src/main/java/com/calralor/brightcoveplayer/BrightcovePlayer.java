/*
 * Wraps a Brightcove player view in a React-hosted FrameLayout, stacking a black SurfaceView, the
 * CustomPlayerView and an AdContainer inside containerView. React props arrive through the
 * setters: account ID and policy key build a Catalog, and each video ID change looks the video up
 * and loads it, with ad requests built from csaiBaseUrl through the IMA component. Player and ad
 * events on the shared EventEmitter become React events through the manager's pushEvent. The
 * adsManager kept from adsManagerLoaded is paused, resumed and destroyed from setPlayed, the
 * activity lifecycle callbacks and doDestroy, and fullscreen runs through
 * CustomFullScreenButtonController, created once the media controls first show.
 */
package com.calralor.brightcoveplayer;

import android.app.Activity;
import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brightcove.ima.GoogleIMAComponent;
import com.brightcove.player.edge.Catalog;
import com.brightcove.player.edge.VideoListener;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.mediacontroller.BrightcoveControlBar;
import com.brightcove.player.mediacontroller.BrightcoveMediaController;
import com.brightcove.player.model.Video;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.ixdenor.analytics.mobile.nine.IMATrackerManager;
import com.calralor.MainApplication;
import com.calralor.modules.BrightcovePlayerManager;
import com.calralor.tracking.MoatManager;
import com.calralor.tracking.NielsenManager;
import com.torvetia.appsdk.brcplugin.IMetaDataConsumer;
import com.torvetia.appsdk.brcplugin.Plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the lifecycle callbacks to pause and resume ads, the metadata consumer interface for
 * nielsenPlugin, and the IMA listeners that adsManagerLoaded registers on the ads manager.
 */
public class BrightcovePlayer extends FrameLayout implements
  Application.ActivityLifecycleCallbacks,
  IMetaDataConsumer,
  AdEvent.AdEventListener,
  AdErrorEvent.AdErrorListener {

  private final String TAG = "NewsBrightcovePlayer";

  private final BrightcovePlayerManager manager;
  private ThemedReactContext context;
  private Activity activity;

  private CustomPlayerView playerView;
  private AdContainer adContainer;

  private FrameLayout containerView;
  private SurfaceView backgroundView;

  private String videoId;
  private String accountId;
  private String policyKey;
  private String csaiBaseUrl;
  private String granularData;
  private String pageName;
  private Boolean showShareButton;
  private Boolean autoPlay = false;
  private Boolean played;
  private Boolean muted = false;
  private Boolean skipAds = false;
  private Boolean skipTracking = false;
  private Boolean liveThumbnail;
  /**
   * Set by doDestroy and checked in the catalog callback, so video lookups that answer late are
   * dropped.
   */
  private boolean destroyed;

  private GoogleIMAComponent googleIMAComponent;
  private CustomFullScreenButtonController fullscreenButtonController;

  private AdsManager adsManager;
  private Catalog catalog;
  private EventEmitter eventEmitter;

  private Plugin nielsenPlugin;
  private IMATrackerManager moatTracker;

  /**
   * Last whole second of playhead seen by trackPlayheadPosition; reset to 0 each time a new video
   * is loaded.
   */
  private Integer lastPlayheadPosition;
  /**
   * Video ID of the last lookup that finished loading, reported in onFinished; it can lag videoId
   * while a lookup is pending.
   */
  private String loadedVideoId;

  /**
   * React children kept in React's index order; that index need not match their position among
   * this layout's children, since addView always appends them after containerView.
   */
  private List<View> reactViews;

  public BrightcovePlayer(ThemedReactContext context, BrightcovePlayerManager manager) {
    super(context);

    this.manager = manager;
    this.context = context;
    this.activity = context.getCurrentActivity();
    this.reactViews = new ArrayList<View>();

    // Child order sets drawing order: the black surface is at the bottom, the player above it and
    // the ad container on top.
    containerView = new FrameLayout(context);

    backgroundView = new SurfaceView(context);
    containerView.addView(backgroundView);

    // Paints the surface black once, when it is created, so the area behind the player is black;
    // later size changes do not repaint it.
    backgroundView.getHolder().addCallback(new SurfaceHolder.Callback() {
      @Override
      public void surfaceCreated(SurfaceHolder holder) {
        Canvas canvas = holder.lockCanvas();
        canvas.drawColor(Color.BLACK);
        holder.unlockCanvasAndPost(canvas);
      }

      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

      @Override
      public void surfaceDestroyed(SurfaceHolder holder) {}
    });

    playerView = new CustomPlayerView(context, this);
    // Everything set up below uses playerView and its event emitter, so the view is built and
    // initialized first.
    playerView.finishInitialization();
    playerView.setBackgroundColor(Color.BLACK);

    eventEmitter = playerView.getEventEmitter();

    containerView.addView(playerView);

    adContainer = new AdContainer(context);
    containerView.addView(adContainer);

    addView(containerView);

    setupGoogleIMA();

    // Both trackers are created unconditionally here; setSkipTracking can drop them later.
    setupMoat();
    setupNielsen();

    addEventListeners();
  }

  private void setupGoogleIMA() {
    final ImaSdkFactory sdkFactory = ImaSdkFactory.getInstance();

    // Keeps the ads manager so playback, lifecycle and destroy code can pause, resume and destroy
    // it; with skipAds set it is not stored, so those calls leave ads alone.
    eventEmitter.on("adsManagerLoaded", new EventListener() {
      @Override
      public void processEvent(Event event) {
        if (skipAds) {
          Log.d(TAG, "ADS_MANAGER_SKIPPED");
          return;
        }

        Log.d(TAG, "ADS_MANAGER_LOADED");

        adsManager = (AdsManager) event.properties.get("adsManager");
        adsManager.addAdEventListener(BrightcovePlayer.this);
        adsManager.addAdErrorListener(BrightcovePlayer.this);

        if (moatTracker != null) {
          moatTracker.onNewAdsManager(adsManager, playerView);
        }

      }
    });

    // Answers the component's request for ads with one AdsRequest whose tag URL is csaiBaseUrl,
    // read at request time; respond hands the filled-in event back to the emitter.
    eventEmitter.on("adsRequestForVideo", new EventListener() {
      @Override
      public void processEvent(Event event) {
        final AdsRequest request = sdkFactory.createAdsRequest();
        request.setAdTagUrl(csaiBaseUrl);

        List<AdsRequest> requestsList = new ArrayList<>(1);
        requestsList.add(request);
        event.properties.put("adsRequests", requestsList);
        eventEmitter.respond(event);
      }
    });

    // With ad rules on, the ad tag's response decides when ad breaks play; loadVideo turns ad
    // rules off for a video when csaiBaseUrl is null.
    googleIMAComponent = new GoogleIMAComponent.Builder(playerView, eventEmitter)
      .setUseAdRules(true)
      .build();

    adContainer.setGoogleIMAComponent(googleIMAComponent);
  }

  @Override
  public void onAdEvent(AdEvent adEvent) {
    Log.d(TAG, adEvent.toString());
  }

  @Override
  public void onAdError(AdErrorEvent adErrorEvent) {
    Log.d(TAG, "Ad error!", adErrorEvent.getError());
  }

  protected void setupMoat() {
    moatTracker = MoatManager.createTracker();
  }

  protected void setupNielsen() {
    // The player passes itself as the metadata consumer, so the plugin gets its data from
    // getMetaData and getPlayData.
    nielsenPlugin = new Plugin(eventEmitter, activity, playerView, NielsenManager.getSdk(), this);
  }

  /**
   * Needs both account ID and policy key; until both are set catalog stays null and loadVideo does
   * nothing. Each later change builds a new Catalog.
   */
  private void setupCatalog() {
    if (accountId == null || policyKey == null) {
      return;
    }

    catalog = new Catalog(eventEmitter, accountId, policyKey);
  }

  /**
   * Stops and rewinds the current video before the lookup, so the old video is halted even if the
   * lookup never answers or its answer is dropped.
   */
  private void loadVideo() {
    if (catalog == null) {
      return;
    }

    playerView.stopPlayback();
    playerView.seekTo(0);

    if (videoId != null) {
      final String requestedVideoId = videoId;
      catalog.findVideoByID(videoId, new VideoListener() {
        @Override
        public void onVideo(Video video) {
          // The lookup is asynchronous, so a response that arrives after doDestroy, or after
          // another video was asked for, is dropped.
          if (destroyed || !requestedVideoId.equals(videoId)) {
            return;
          }

          Log.d(TAG, "Ads enabled: " + (csaiBaseUrl != null) + ". CSAI Base Url: " + csaiBaseUrl);
          // Ad rules follow csaiBaseUrl at load time, so a null URL turns them off for this video.
          googleIMAComponent.useAdRules(csaiBaseUrl != null);

          // Clearing first leaves the new video as the only item in the player's list.
          playerView.clear();
          playerView.add(video);

          if (autoPlay) {
            playerView.start();
          }

          loadedVideoId = videoId;
          lastPlayheadPosition = 0;
        }
      });
    }
  }

  /**
   * Created only once, on the first didShowMediaControls after a media controller exists; the icon
   * font is read from the app's assets.
   */
  private void initFullscreenButton() {
    if (fullscreenButtonController == null) {
      BrightcoveMediaController mediaController = playerView.getBrightcoveMediaController();

      if (mediaController != null) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BrightcoveIcons.ttf");

        fullscreenButtonController = new CustomFullScreenButtonController(
          context,
          activity,
          this,
          mediaController.getBrightcoveControlBar(),
          typeface
        );
      }
    }
  }

  /**
   * Each of the three ID setters reloads, so account ID, policy key and video ID can arrive in any
   * order; the video loads once all three are set.
   */
  public void setAccountId(String _accountId) {
    if (accountId != _accountId) {
      accountId = _accountId;

      setupCatalog();
      loadVideo();
    }
  }

  public void setPolicyKey(String _policyKey) {
    if (policyKey != _policyKey) {
      policyKey = _policyKey;

      setupCatalog();
      loadVideo();
    }
  }

  public void setVideoId(String _videoId) {
    if (videoId != _videoId) {
      videoId = _videoId;

      loadVideo();
    }
  }

  public void setCsaiBaseUrl(String _csaiBaseUrl) {
    csaiBaseUrl = _csaiBaseUrl;
  }

  public void setAutoPlay(Boolean _autoPlay) {
    // This field decides whether loadVideo starts the video after adding it.
    autoPlay = _autoPlay;
    playerView.autoPlay = _autoPlay;
  }

  public void setPlayed(Boolean _played) {
    played = _played;

    // Drives both content and any loaded ads, so false pauses an ad in progress as well as the
    // video. The play and pause listeners also write played, so it follows the player's own state
    // between prop changes.
    if (played) {
      playerView.start();

      if (adsManager != null) {
        adsManager.resume();
      }
    } else {
      playerView.pause();

      if (adsManager != null) {
        adsManager.pause();
      }
    }
  }

  public void setMuted(Boolean _muted) {
    // Read only in the didSetVideo listener, so a change takes effect from the next video set, not
    // for one already playing.
    muted = _muted;
  }

  public void setSkipAds(Boolean _skipAds) {
    skipAds = _skipAds;

    // The removal is permanent for this instance: a later false does not add the container back,
    // and the ad break listeners skip it once it is null.
    if (skipAds && adContainer != null) {
      containerView.removeView(adContainer);
      adContainer = null;
    }
  }

  public void setSkipTracking(Boolean _skipTracking) {
    skipTracking = _skipTracking;

    // With moatTracker null, adsManagerLoaded skips onNewAdsManager; a later false does not
    // recreate either tracker.
    if (skipTracking) {
      if (nielsenPlugin != null) {
        nielsenPlugin.removeListeners();
      }
      nielsenPlugin = null;
      moatTracker = null;
    }
  }

  public void setLiveThumbnail(Boolean _liveThumbnail) {
    liveThumbnail = _liveThumbnail;

    // Only a true value is copied to playerView; false leaves playerView's flag as it was.
    if (liveThumbnail) {
      playerView.liveThumbnail = true;
    }
  }

  public void setGranularData(String _granularData) {
    granularData = _granularData;
  }

  public void setPageName(String _pageName) {
    pageName = _pageName;
  }

  public void setShowShareButton(Boolean _showShareButton) {
    if (showShareButton != _showShareButton) {
      showShareButton = _showShareButton;

      // As with liveThumbnail, only true reaches playerView.
      if (showShareButton) {
        playerView.showShareButton = true;
      }
    }
  }

  public CustomPlayerView getPlayerView() {
    return playerView;
  }

  public void exitFullScreen() {
    // Does nothing before the fullscreen button exists; onExitFullScreen in turn returns unless
    // fullscreen is active.
    if (fullscreenButtonController != null) {
      fullscreenButtonController.onExitFullScreen();
    }
  }

  public void onEnterFullscreen() {
    onFullscreenChange(true);
  }

  public void onExitFullscreen() {
    onFullscreenChange(false);
  }

  /**
   * Reached from the didEnterCustomFullScreen and didExitCustomFullScreen listeners; React
   * receives a topChange event carrying fullscreen true or false.
   */
  public void onFullscreenChange(boolean isFullscreen) {
    WritableMap event = new WritableNativeMap();
    event.putBoolean("fullscreen", isFullscreen);
    pushEvent("topChange", event);

    playerView.positionControlsFullscreen(isFullscreen);
  }

  public ViewGroup getContainerView() {
    return containerView;
  }

  protected void forceShowControlBar() {
    // Posting with zero delay runs this after the current work on this thread's looper; cancelling
    // any running fade keeps the bar fully visible.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (playerView != null) {
          BrightcoveMediaController mediaController = playerView.getBrightcoveMediaController();
          BrightcoveControlBar controlBar = mediaController.getBrightcoveControlBar();

          controlBar.animate().cancel();
          controlBar.setAlpha(1f);
          controlBar.setVisibility(View.VISIBLE);
        }
      }
    }, 0);
  }

  /**
   * Volume goes to the player as a setVolume event on the emitter; only 0 is ever sent, from
   * didSetVideo.
   */
  private void setVolume(float volume) {
    Map<String, Object> properties = new HashMap<String, Object>();
    properties.put("volume", volume);
    playerView.getEventEmitter().emit("setVolume", properties);
  }

  protected void addEventListeners() {
    eventEmitter.on("didSetVideo", new EventListener() {
      @Override
      public void processEvent(Event event) {
        if (muted) {
          setVolume(0);
        }
      }
    });

    eventEmitter.on("play", new EventListener() {
      @Override
      public void processEvent(Event event) {
        WritableMap e = new WritableNativeMap();
        pushEvent("onPlayed", e);
        played = true;
      }
    });

    eventEmitter.on("pause", new EventListener() {
      @Override
      public void processEvent(Event event) {
        WritableMap e = new WritableNativeMap();
        pushEvent("onPaused", e);
        played = false;
      }
    });

    // onFinished is sent only while played is true, and played is cleared first, so a repeated
    // completed event is not reported twice.
    eventEmitter.on("completed", new EventListener() {
      @Override
      public void processEvent(Event event) {
        if (played) {
          played = false;

          WritableMap e = new WritableNativeMap();
          e.putString("videoId", loadedVideoId);
          pushEvent("onFinished", e);
        }
      }
    });

    // playheadPosition is in milliseconds; trackPlayheadPosition turns it into whole seconds.
    eventEmitter.on("progress", new EventListener() {
      @Override
      public void processEvent(Event event) {
        trackPlayheadPosition(event.getIntegerProperty("playheadPosition"));
      }
    });

    // Re-measures the player each time the controls appear and creates the fullscreen button on
    // the first such event.
    eventEmitter.on("didShowMediaControls", new EventListener() {
      @Override
      public void processEvent(Event event) {
        playerView.forceMeasure();

        initFullscreenButton();
      }
    });

    eventEmitter.on("didEnterCustomFullScreen", new EventListener() {
      @Override
      public void processEvent(Event event) {
        onEnterFullscreen();
      }
    });

    eventEmitter.on("didExitCustomFullScreen", new EventListener() {
      @Override
      public void processEvent(Event event) {
        onExitFullscreen();
      }
    });

    // Break events bracket a whole ad break, so the container is shown and hidden once per break,
    // while adStarted and adCompleted handle each ad.
    eventEmitter.on("adBreakStarted", new EventListener() {
      @Override
      public void processEvent(Event event) {
        WritableMap e = new WritableNativeMap();
        pushEvent("onAdSequenceEntered", e);
        if (adContainer != null) {
          adContainer.show();
        }
      }
    });

    eventEmitter.on("adBreakCompleted", new EventListener() {
      @Override
      public void processEvent(Event event) {
        WritableMap e = new WritableNativeMap();
        pushEvent("onAdSequenceExited", e);
        if (adContainer != null) {
          adContainer.hide();
        }
      }
    });

    // Hides the render view and the black surface while an ad plays so the ad overlay shows
    // through. adCompleted restores both.
    eventEmitter.on("adStarted", new EventListener() {
      @Override
      public void processEvent(Event event) {
        playerView.forceMeasure();

        AdEvent adEvent = (AdEvent) event.properties.get("adEvent");
        Ad ad = adEvent.getAd();
        if (ad == null) {
          return;
        }
        double duration = ad.getDuration();

        playerView.getRenderView().setVisibility(View.INVISIBLE);
        backgroundView.setVisibility(View.INVISIBLE);

        WritableMap e = new WritableNativeMap();
        WritableMap eAd = new WritableNativeMap();
        eAd.putString("id", ad.getAdId());
        eAd.putDouble("duration", duration);
        e.putMap("ad", eAd);
        pushEvent("onAdEntered", e);
      }
    });

    // A resumed ad is reported as onAdEntered again with the same id and duration fields, so React
    // gets the same shape as after adStarted.
    eventEmitter.on("adResumed", new EventListener() {
      @Override
      public void processEvent(Event event) {
        AdEvent adEvent = (AdEvent) event.properties.get("adEvent");
        Ad ad = adEvent.getAd();
        if (ad == null) {
          return;
        }

        WritableMap e = new WritableNativeMap();
        WritableMap eAd = new WritableNativeMap();
        eAd.putString("id", ad.getAdId());
        eAd.putDouble("duration", ad.getDuration());
        e.putMap("ad", eAd);
        pushEvent("onAdEntered", e);
      }
    });

    // Restores the views hidden in adStarted; if the event carries no ad, the views are left as
    // they are and no onAdExited is sent.
    eventEmitter.on("adCompleted", new EventListener() {
      @Override
      public void processEvent(Event event) {
        AdEvent adEvent = (AdEvent) event.properties.get("adEvent");
        Ad ad = adEvent.getAd();
        if (ad == null) {
          return;
        }

        WritableMap e = new WritableNativeMap();
        playerView.getRenderView().setVisibility(View.VISIBLE);
        backgroundView.setVisibility(View.VISIBLE);

        pushEvent("onAdExited", e);
      }
    });
  }

  /**
   * Every React event goes through the manager with this view as its source.
   */
  public void pushEvent(String eventName, WritableMap event) {
    manager.pushEvent(context, this, eventName, event);
  }

  public void trackPlayheadPosition(int pos) {
    // Integer division truncates: 2500 ms gives 2, and anything under 1000 ms gives 0, which is
    // never recorded.
    Integer seconds = pos / 1000;

    if (seconds > 0 && seconds != lastPlayheadPosition) {
      lastPlayheadPosition = seconds;
    }
  }

  @Override
  public Map<String, String> getMetaData(Event event) {
    return NielsenManager.getVideoMetaData(event);
  }

  @Override
  public Map<String, String> getPlayData(Event event) {
    return NielsenManager.getPlayMetaData(event);
  }

  /**
   * Fullscreen is left first, so the player view is back in this layout before the ads manager and
   * playback are torn down. The destroyed flag makes pending catalog callbacks return without
   * loading.
   */
  public void doDestroy() {
    destroyed = true;

    exitFullScreen();

    if (adsManager != null) {
      adsManager.destroy();
      adsManager.removeAdEventListener(this);
      adsManager.removeAdErrorListener(this);
      adsManager = null;
    }

    playerView.pause();
    playerView.stopPlayback();
    playerView.clear();

    googleIMAComponent = null;
    nielsenPlugin = null;
    moatTracker = null;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    ((MainApplication) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    ((MainApplication) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(this);
  }

  @Override
  public void onActivityResumed(Activity activity) {
    if (adsManager != null) {
      adsManager.resume();
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {
    if (adsManager != null) {
      adsManager.pause();
    }
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

  @Override
  public void onActivityDestroyed(Activity activity) {}

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

  @Override
  public void onActivityStarted(Activity activity) {}

  @Override
  public void onActivityStopped(Activity activity) {}

  /**
   * The child is appended after containerView so React views draw over the player, while the list
   * keeps React's index.
   */
  public void addReactView(View child, int index) {
    reactViews.add(index, child);
    addView(child);
  }

  public int getReactViewCount() {
    return reactViews.size();
  }

  public View getReactViewAt(int index) {
    return reactViews.get(index);
  }

  /**
   * Looks the view up by React's index before dropping it from both the layout and the list.
   */
  public void removeReactViewAt(int index) {
    removeView(reactViews.get(index));
    reactViews.remove(index);
  }
}
