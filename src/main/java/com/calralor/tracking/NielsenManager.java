/*
 * Holds one measurement SDK instance in static fields and feeds it page views, app lifecycle
 * changes and an opt-out URL request. setup builds the instance once from fixed app info, and each
 * method that needs it returns early, or returns null, until then. The map stored by setContext
 * supplies the asset id for views that are not resumes and the program name for video metadata, so
 * those paths expect setContext to have run first. The two metadata builders only turn Brightcove
 * events into maps and do not call the SDK themselves.
 */
package com.calralor.tracking;

import android.content.Context;
import android.util.Log;

import com.brightcove.player.event.Event;
import com.brightcove.player.model.Video;
import com.facebook.react.bridge.ReadableMap;
import com.torvetia.app.sdk.AppLaunchMeasurementManager;
import com.torvetia.app.sdk.AppSdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NielsenManager {
    static final String APP_ID_PROD = "YOUR_NIELSEN_APP_ID";
    static final int LIVE_STREAM_DURATION = 86400; // 24 hours, in seconds
    /**
     * Codes for the hasAds and adloadtype metadata values; getVideoHasAds picks the first two from
     * the duration and the third when the duration property is missing.
     */
    static final String HAS_ADS_FALSE = "0";
    static final String HAS_ADS_TRUE = "1";
    static final String HAS_ADS_UNKNOWN = "2";

    private static AppSdk appSdk;
    private static Context applicationContext;
    private static ReadableMap context;

    public static void setup(final Context context) {
        // Returns at once when an SDK already exists, so later calls keep the first context and
        // app info.
        if (appSdk != null) return;
        applicationContext = context;
        JSONObject appInfo = new JSONObject();
        try {
            appInfo.put("appid", APP_ID_PROD);
            appInfo.put("appversion", "2.40.5");
            appInfo.put("appname", "acme_app");
            appInfo.put("sfcode", "dcr");
            if ("release".equals("debug")) {
                appInfo.put("nol_devDebug", "DEBUG");
            }
        } catch (JSONException e) {
            // If a put fails, the SDK is still created below with whatever keys were added before
            // the failure.
            Log.e("ERROR", e.getMessage());
        }
        appSdk = new AppSdk(context, appInfo, null);
    }

    public static void onAppEnterBackground() {
        if (appSdk == null) return;
        AppLaunchMeasurementManager.appInBackground(applicationContext);
    }

    public static void onAppEnterForeground() {
        if (appSdk == null) return;
        AppLaunchMeasurementManager.appInForeground(applicationContext);
    }

    public static void setContext(final ReadableMap context) {
        NielsenManager.context = context;
    }

    public static String getOptOutUrl() {
        if (appSdk == null) return null;
        return appSdk.userOptOutURLString();
    }

    public static void trackEvent(final String type, final ReadableMap data) {
        // Only view events go to the SDK; other types, such as click, are dropped, and a missing
        // isOnResume key counts as false.
        if (type.equals(Tracking.EVENT_VIEW)) {
            trackView(data.hasKey("isOnResume") ? data.getBoolean("isOnResume") : false);
        }
    }

    private static void trackView(final boolean isOnResume) {
        if (appSdk == null) return;
        try {
            final JSONObject data = new JSONObject() {
                {
                    put("type", "static");
                    // A view on resume reports the fixed asset id foreground; otherwise the id
                    // comes from the context, and a null value makes JSONObject.put drop the
                    // assetid key.
                    put("assetid", isOnResume ? "foreground" : (context.hasKey("assetid") ? context.getString("assetid") : null));
                    put("section", "acme - app");
                    put("segA", "acme - android");
                }
            };
            appSdk.loadMetadata(data);
            Log.d("TRACKING", String.format("NIELSEN %s", data));
        } catch (JSONException e) {
            Log.e("ERROR", e.getMessage());
        }

    }

    /**
     * Escapes backslashes and quotes with a backslash, so a"b becomes a\"b and a\b becomes a\\b. A
     * null input is returned as null.
     */
    private static String escapeDoubleQuotes(final String stringWithDoubleQuotes) {
        // Backslashes are doubled before quotes are escaped, because the other order would double
        // the backslash just added, turning a"b into a\\"b.
        return stringWithDoubleQuotes != null ? stringWithDoubleQuotes.replace("\\", "\\\\").replace("\"", "\\\"") : stringWithDoubleQuotes;
    }

    public static HashMap getVideoMetaData(final Event brightcoveEvent) {
        return new HashMap<String, Object>() {
            {
                // Only the video entry of the event properties is used; without it the map holds
                // just the type content.
                final Video video = brightcoveEvent.properties.containsKey("video") ? (Video) brightcoveEvent.properties.get("video") : null;
                put("type", "content");
                if (video != null) {
                    put("title", escapeDoubleQuotes(video.getStringProperty("name")));
                    put("assetid", video.getId());
                    put("program", context.hasKey("videoProgram") ? escapeDoubleQuotes(context.getString("videoProgram")) : null);
                    put("isfullepisode", "n");
                    // hasAds comes from the duration check, while adloadtype is always sent as the
                    // unknown code.
                    put("hasAds", getVideoHasAds(video));
                    put("adloadtype", HAS_ADS_UNKNOWN);
                }
            }
        };
    }

    public static Map<String, String> getPlayMetaData(final Event brightcoveEvent) {
        return new HashMap<String, String>() {
            {
                put("channelName", "Acme");
            }
        };
    }

    private static String getVideoHasAds(final Video video) {
        final Map<String, Object> properties = video.getProperties();
        final int duration = video.getDuration();
        if (properties.containsKey("duration")) {
            // With a duration property, 0 gives "0" and any other value such as 1200 gives "1";
            // without the property the result is "2" whatever getDuration returns.
            return (duration == 0 ? HAS_ADS_FALSE : HAS_ADS_TRUE);
        } else {
            return HAS_ADS_UNKNOWN;
        }
    }

    public static AppSdk getSdk() {
        return appSdk;
    }
}
