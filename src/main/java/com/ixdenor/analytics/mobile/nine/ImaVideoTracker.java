/*
 * Adapts a single IMA ad to BaseTracker by supplying the ad's duration and size as video
 * properties and reporting an error when the ad is gone. The ad is held weakly, so it can be
 * collected while the tracker still exists.
 */
package com.ixdenor.analytics.mobile.nine;

import android.util.Log;

import com.google.ads.interactivemedia.v3.api.Ad;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ImaVideoTracker
  extends BaseTracker
{
  private WeakReference<Ad> adRef = null;
  
  ImaVideoTracker(String partnerCode, Ad ad)
  {
    super(partnerCode);
    DebugLog.log(Log.DEBUG, "IMAVideoTracker", this, "Initializing.");
    DebugLog.logWithPrefix("[SUCCESS] ", "IMAVideoTracker created");
    this.adRef = new WeakReference<>(ad);
  }
  
  @Override
  final Map<String, Object> getVideoProperties()
    throws ErrorReporter
  {
    HashMap<String, Object> properties = new HashMap<>();
    Ad ad = this.adRef.get();
    // The cast truncates, so a duration of 15.7 seconds is reported as 15.
    properties.put("duration", (int) ad.getDuration());
    properties.put("width", ad.getWidth());
    properties.put("height", ad.getHeight());
    return properties;
  }
  
  @Override
  final void checkForErrors(List<String> errors)
    throws ErrorReporter
  {
    // Adds this ad-specific error first, then lets the base class add its own checks to the same
    // list.
    if ((this.adRef == null) || (this.adRef.get() == null)) {
      errors.add("Ad is null");
    }
    super.checkForErrors(errors);
  }
  
  @Override
  final String getTrackerName()
  {
    return "IMAVideoTracker";
  }
}
