/*
 * Static wrapper around Adobe Mobile analytics that sends page views, clicks and a few video
 * events. setup must run first: it keeps the activity and gives the SDK the application context,
 * and the stored activity is reused when lifecycle collection resumes in the foreground.
 * setContext stores a shared ReadableMap of page fields that trackEvent and trackVideoEvent both
 * read. If either tracker runs before setContext, they read a null map and fail. Every tracked
 * event is also written to the debug log under the TRACKING tag.
 */
package com.calralor.tracking;

import android.app.Activity;
import android.util.Log;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;

public class OmnitureManager {
  private static Activity currentActivity;
  private static ReadableMap context;
  
  static final String SCREEN_TO_FULLSCREEN = "toFullscreen";
  static final String SCREEN_TO_STANDARD = "toStandard";

  public static void setup(Activity activity) {
    currentActivity = activity;
    Config.setContext(currentActivity.getApplicationContext());
  }

  public static void onAppEnterBackground() {
    Config.pauseCollectingLifecycleData();
  }

  public static void onAppEnterForeground() {
    // Uses the activity stored by setup, so setup has to run before the app first returns to the
    // foreground.
    Config.collectLifecycleData(currentActivity);
  }

  public static void setContext(ReadableMap con) {
    OmnitureManager.context = con;
  }

  public static void trackEvent(String event, ReadableMap data) {
    // Starts from every field in the shared context; the event-specific keys below are added to
    // this map.
    HashMap<String, Object> tracking = OmnitureManager.context.toHashMap();
    
    // Events other than "view" and "click" send nothing and are only logged.
    if (event.equals("view")) {
      tracking.put("mobile.event_type", "pageview");

      // The state name is read from the context's "mobile.page_name" entry, not from data.
      Analytics.trackState(OmnitureManager.context.getString("mobile.page_name"), tracking);
    } else if (event.equals("click")) {
      tracking.put("mobile.event_type", "pageclick");
      // Click events need data carrying both "type" and "destination" strings.
      tracking.put("mobile.pageclick", data.getString("type"));
      tracking.put("mobile.destination", data.getString("destination"));

      Analytics.trackAction("pageclick", tracking);
    } 

    Log.d("TRACKING", String.format("OMNITURE %s %s", event, tracking));
  }

  public static void trackVideoEvent(VideoEvent data) {
    // Only the four events listed in shouldTrackVideoEvent reach Adobe; the rest are dropped
    // without logging.
    if (!shouldTrackVideoEvent(data.event)) return;

    HashMap<String, Object> tracking = new HashMap<>();

    tracking.put("video.event_type", data.event);
    tracking.put("video.page_name", data.pageName);
    tracking.put("video.video_id", data.videoId);
    tracking.put("video.vms_id", data.referenceId);
    tracking.put("video.brightcove_account_id", data.accountId);
    // The title joins context and video fields with pipes, e.g. category "news", site "main" and
    // title "Clip" give "news|main|Clip".
    tracking.put("video.video_title", String.format("%s|%s|%s", OmnitureManager.context.getString("mobile.category"), OmnitureManager.context.getString("mobile.site"), data.title));
    tracking.put("video.video_display", data.display);
    tracking.put("video.video_granular_tracking", data.data.get("granularData"));

    if (data.event.equals("fullscreen_toggle")) {
      // The "screenmode" entry must be present as a boolean: true gives "toFullscreen", false
      // gives "toStandard".
      String trackingScreen = (boolean) data.data.get("screenmode") ? SCREEN_TO_FULLSCREEN : SCREEN_TO_STANDARD;

      tracking.put("video.fullscreen_to_mode", trackingScreen);
    }

    // Ad breaks are always reported as preroll
    if (data.event.equals("ad_break_started") || data.event.equals("ad_break_ended")) {
      tracking.put("video.ad_break_type", "preroll");
      // Only the duration comes from the event; index and current time are always "0", matching
      // the preroll type.
      tracking.put("video.ad_break_duration", data.data.get("ad_duration"));
      tracking.put("video.ad_break_index", "0");
      tracking.put("video.contentvideo_current_time", "0");
    }

    Analytics.trackAction(data.event, tracking);

    Log.d("TRACKING", String.format("VIDEO OMNITURE %s %s", data.event, tracking));

  }

  /**
   * Names the video events trackVideoEvent forwards; every other event name returns false.
   */
  private static Boolean shouldTrackVideoEvent(String event) {
    return (
      event.equals("content_video_start") == true || 
      event.equals("fullscreen_toggle") == true || 
      event.equals("ad_break_started") == true || 
      event.equals("ad_break_ended") == true
    );
  }
}
