// Stand-in for the Moat SDK (a measurement service: not rebuilt here): tracks the ads of IMA ads managers.
package com.ixdenor.analytics.mobile.nine;

import android.app.Activity;
import android.view.View;

import com.google.ads.interactivemedia.v3.api.AdsManager;

public interface IMATrackerManager {
  void onNewAdsManager(AdsManager adsManager, View view);

  void setActivity(Activity activity);
}
