package com.ixdenor.analytics.mobile.nine;

import com.google.ads.interactivemedia.v3.api.Ad;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ImaVideoTracker
  extends BaseTracker
{
  private WeakReference<Ad> adRef = null;
  
  ImaVideoTracker(String paramString, Ad paramAd)
  {
    super(paramString);
    DebugLog.log(3, "IMAVideoTracker", this, "Initializing.");
    DebugLog.logWithPrefix("[SUCCESS] ", "IMAVideoTracker created");
    // The ad is held weakly so the tracker does not keep it alive; once it is collected,
    // checkForErrors reports "Ad is null".
    this.adRef = new WeakReference(paramAd);
  }
  
  @Override
  final Map<String, Object> getVideoProperties()
    throws ErrorReporter
  {
    HashMap localHashMap = new HashMap();
    Ad localAd = (Ad)this.adRef.get();
    // The int cast drops the fraction, so a duration of 15.9 becomes 15.
    localHashMap.put("duration", Integer.valueOf((int)localAd.getDuration()));
    localHashMap.put("width", Integer.valueOf(localAd.getWidth()));
    localHashMap.put("height", Integer.valueOf(localAd.getHeight()));
    return localHashMap;
  }
  
  @Override
  final void checkForErrors(List<String> paramList)
    throws ErrorReporter
  {
    if ((this.adRef == null) || (this.adRef.get() == null)) {
      paramList.add("Ad is null");
    }
    super.checkForErrors(paramList);
  }
  
  @Override
  final String getTrackerName()
  {
    return "IMAVideoTracker";
  }
}
