// Stand-in for the AppNexus banner SDK (an ad service: not rebuilt here).
package com.appnexus.opensdk;

public interface AdListener {
  void onAdLoaded(AdView adView);

  void onAdExpanded(AdView adView);

  void onAdCollapsed(AdView adView);

  void onAdClicked(AdView adView);

  void onAdRequestFailed(AdView adView, ResultCode resultCode);
}
