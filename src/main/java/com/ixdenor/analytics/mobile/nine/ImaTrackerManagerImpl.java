/*
 * Connects IMA SDK ad events to per-ad video trackers. onNewAdsManager must run first: it
 * registers this object as the event listener and stores the view that trackers measure. A LOADED
 * event then creates and starts one tracker per ad, stored under a key made from the ad id and pod
 * position. Later playback events are mapped to the tracker's event types and sent to the tracker
 * with the same key. The tracker map is cleared when content resumes, when all ads complete, or
 * when a new ads manager arrives.
 */
package com.ixdenor.analytics.mobile.nine;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

final class ImaTrackerManagerImpl
  implements IMATrackerManager, AdEvent.AdEventListener
{
  /**
   * Held weakly so the view is not kept alive; once it is collected, LOADED events create no
   * trackers.
   */
  private WeakReference<View> baseView;
  /**
   * Lists the eight playback events that are forwarded; other types, apart from LOADED and the two
   * final events, are only logged.
   */
  private Map<AdEvent.AdEventType, MoatAdEventType> eventTypeMap;
  /**
   * Keyed by getAdKey, and shared by onAdEvent, clearTrackers and onNewAdsManager.
   */
  private final Map<String, ImaVideoTracker> trackers = new HashMap<>();
  private final String partnerCode;
  
  public ImaTrackerManagerImpl(String partnerCode)
  {
    this.partnerCode = partnerCode;
    this.eventTypeMap = new HashMap<>();
    this.eventTypeMap.put(AdEvent.AdEventType.STARTED, MoatAdEventType.AD_EVT_START);
    this.eventTypeMap.put(AdEvent.AdEventType.FIRST_QUARTILE, MoatAdEventType.AD_EVT_FIRST_QUARTILE);
    this.eventTypeMap.put(AdEvent.AdEventType.MIDPOINT, MoatAdEventType.AD_EVT_MID_POINT);
    this.eventTypeMap.put(AdEvent.AdEventType.THIRD_QUARTILE, MoatAdEventType.AD_EVT_THIRD_QUARTILE);
    this.eventTypeMap.put(AdEvent.AdEventType.COMPLETED, MoatAdEventType.AD_EVT_COMPLETE);
    this.eventTypeMap.put(AdEvent.AdEventType.SKIPPED, MoatAdEventType.AD_EVT_SKIPPED);
    this.eventTypeMap.put(AdEvent.AdEventType.PAUSED, MoatAdEventType.AD_EVT_PAUSED);
    this.eventTypeMap.put(AdEvent.AdEventType.RESUMED, MoatAdEventType.AD_EVT_PLAYING);
    DebugLog.log(Log.DEBUG, "IMATrackerManager", this, "Initialized.");
  }
  
  // Identifies an ad by its id and its position in the pod.
  private static String getAdKey(Ad ad)
  {
    // An ad with id "abc" at pod position 2 gives "abc@2", so the same ad id at two positions gets
    // two separate trackers.
    return String.format(Locale.ROOT, "%s@%d", ad.getAdId(), ad.getAdPodInfo().getAdPosition());
  }
  
  /**
   * Removes every entry without calling anything on the removed trackers; it only drops the map's
   * references to them.
   */
  private void clearTrackers()
  {
    Iterator<Map.Entry<String, ImaVideoTracker>> iterator = this.trackers.entrySet().iterator();
    while (iterator.hasNext())
    {
      iterator.next();
      iterator.remove();
    }
  }
  
  @Override
  public final void onAdEvent(AdEvent adEvent)
  {
    DebugLog.log(Log.DEBUG, "IMATrackerManager", this, "Received IMA SDK event " + adEvent.getType());
    AdEvent.AdEventType eventType = adEvent.getType();
    if (eventType == AdEvent.AdEventType.LOADED)
    {
      try
      {
        DebugLog.log(Log.DEBUG, "IMATrackerManager", this, "Attempting to create new tracker for ad.");
        // Inside the try, so if no ads manager has set baseView yet, the resulting exception is
        // reported rather than thrown back into the SDK.
        if (this.baseView.get() == null)
        {
          DebugLog.log(Log.DEBUG, "IMATrackerManager", this, "baseView is null, not creating tracker.");
          return;
        }
        Ad ad = adEvent.getAd();
        String adKey = getAdKey(ad);
        // Trackers are only built once the loader is READY; otherwise later events for this ad
        // find no tracker and are just logged.
        if (LoaderState.getInstance().phase == LoaderState.LoaderPhase.READY)
        {
          ImaVideoTracker tracker = new ImaVideoTracker(this.partnerCode, ad);
          HashMap<String, String> levels = new HashMap<>();
          String title = ad.getTitle();
          // Level and slicer slots hold "-" placeholders, except level3, which carries the ad id.
          levels.put("level1", "-");
          levels.put("level2", "-");
          levels.put("level3", ad.getAdId());
          levels.put("level4", "-");
          levels.put("slicer1", "-");
          levels.put("slicer2", "-");
          levels.put("zMoatAdTitle", title == null ? "-" : title);
          String wrapperIds = "-";
          // Several wrapper ids are joined with the literal bracketed separator, so {"a","b"}
          // becomes "a[MOAT]b"; an empty array keeps "-".
          if (ad.getAdWrapperIds().length > 0) {
            wrapperIds = TextUtils.join("[MOAT]", ad.getAdWrapperIds());
          }
          levels.put("zMoatAdWrapperIDs", wrapperIds);
          String wrapperSystems = "-";
          if (ad.getAdWrapperSystems().length > 0) {
            wrapperSystems = TextUtils.join("[MOAT]", ad.getAdWrapperSystems());
          }
          levels.put("zMoatAdWrapperSystems", wrapperSystems);
          // The tracker is started before it is stored, so if startTracking throws, the ad has no
          // tracker.
          tracker.startTracking(levels, this.baseView.get());
          // A second LOADED event with the same key replaces the earlier tracker.
          this.trackers.put(adKey, tracker);
          DebugLog.log(Log.DEBUG, "IMATrackerManager", this, "Created new tracker for ad " + adKey);
        }
        return;
      }
      catch (Exception e)
      {
        // Errors are reported and swallowed, so one bad ad does not interrupt the SDK's event
        // delivery.
        ErrorReporter.report(e);
        return;
      }
    }
    if (this.eventTypeMap.containsKey(eventType))
    {
      try
      {
        String adKey = getAdKey(adEvent.getAd());
        AdEvent.AdEventType handledType = adEvent.getType();
        DebugLog.log(Log.DEBUG, "IMATrackerManager", this, "Handling IMA SDK event " + handledType + " for ad " + adKey);
        MoatAdEventType moatEventType = this.eventTypeMap.get(handledType);
        ImaVideoTracker tracker = this.trackers.get(adKey);
        if (tracker != null)
        {
          DebugLog.log(Log.DEBUG, "IMATrackerManager", this, "Dispatching IMA SDK event " + handledType + " for ad " + adKey);
          // Every event is sent with the default position, not the current playhead time.
          tracker.dispatchEvent(new MoatAdEvent(moatEventType, MoatAdEvent.DEFAULT_POSITION));
          return;
        }
        DebugLog.log(Log.DEBUG, "IMATrackerManager", this, "No tracker for ad " + adKey);
        return;
      }
      catch (Exception e)
      {
        ErrorReporter.report(e);
        return;
      }
    }
    // These events end the ad break, so all trackers are dropped and later events for these ads
    // find no tracker.
    if ((eventType == AdEvent.AdEventType.CONTENT_RESUME_REQUESTED) || (eventType == AdEvent.AdEventType.ALL_ADS_COMPLETED))
    {
      DebugLog.log(Log.DEBUG, "IMATrackerManager", this, "Received final event. Clearing trackers.");
      clearTrackers();
    }
  }
  
  @Override
  public final void onNewAdsManager(AdsManager adsManager, View view)
  {
    String viewDescription = "null";
    if (view != null) {
      // Describes the view by class name and hash code, only for the log line.
      viewDescription = view.getClass().getSimpleName() + "@" + view.hashCode();
    }
    DebugLog.log(Log.DEBUG, "IMATrackerManager", this, "onNewAdsManager called with adsManager " + adsManager.toString() + " and view " + viewDescription);
    try
    {
      // Trackers from the previous manager's ads are dropped before listening to the new manager.
      clearTrackers();
      adsManager.addAdEventListener(this);
      this.baseView = new WeakReference<>(view);
      return;
    }
    catch (Exception e)
    {
      DebugLog.log(Log.ERROR, "IMATrackerManager", this, "Unable to initialize tracking on AdsManager instance.");
      ErrorReporter.report(e);
    }
  }
  
  @Override
  public final void setActivity(Activity activity) {}
}
