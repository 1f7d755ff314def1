// Part of the Brightcove IMA plugin stand-in (stubs/): the plain linear preroll that stands in for
// what an ad server would answer, through IMA's own Ad and AdPodInfo interfaces. It is alone in its
// pod and comes through no wrapper.
package com.brightcove.ima;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.CompanionAd;
import com.google.ads.interactivemedia.v3.api.UiElement;
import com.google.ads.interactivemedia.v3.api.UniversalAdId;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Every value here is fixed: a 5-second, 640 by 360 MP4 whose id comes from the caller. IMA's own
 * Ad objects carry what the ad server's VAST response describes instead.
 */
class PlainAd implements Ad, AdPodInfo {
  static final double DURATION = 5;

  private final String adId;

  PlainAd(String adId) {
    this.adId = adId;
  }

  @Override public String getAdId() { return adId; }
  @Override public double getDuration() { return DURATION; }
  @Override public String getTitle() { return "Preroll " + adId; }
  @Override public String getAdSystem() { return ""; }
  @Override public boolean isLinear() { return true; }
  @Override public int getWidth() { return 640; }
  @Override public int getHeight() { return 360; }
  @Override public AdPodInfo getAdPodInfo() { return this; }
  @Override public String[] getAdWrapperIds() { return new String[0]; }
  @Override public String[] getAdWrapperSystems() { return new String[0]; }
  @Override public String[] getAdWrapperCreativeIds() { return new String[0]; }
  @Override public double getSkipTimeOffset() { return -1; }
  @Override public int getVastMediaBitrate() { return 0; }
  @Override public int getVastMediaHeight() { return getHeight(); }
  @Override public int getVastMediaWidth() { return getWidth(); }
  @Override public String getAdvertiserName() { return ""; }
  @Override public String getContentType() { return "video/mp4"; }
  @Override public String getCreativeAdId() { return ""; }
  @Override public String getCreativeId() { return adId; }
  @Override public String getDealId() { return ""; }
  @Override public String getDescription() { return getTitle(); }
  @Override public String getSurveyUrl() { return null; }
  @Override public String getTraffickingParameters() { return ""; }
  @Override public String getUniversalAdIdRegistry() { return "unknown"; }
  @Override public String getUniversalAdIdValue() { return "unknown"; }
  @Override public UniversalAdId[] getUniversalAdIds() { return new UniversalAdId[0]; }
  @Override public List<CompanionAd> getCompanionAds() { return Collections.emptyList(); }
  @Override public Set<UiElement> getUiElements() { return Collections.emptySet(); }
  @Override public boolean isSkippable() { return false; }
  @Override public boolean isUiDisabled() { return false; }

  // AdPodInfo: a preroll pod of one.
  @Override public int getAdPosition() { return 1; }
  @Override public int getTotalAds() { return 1; }
  @Override public int getPodIndex() { return 0; }
  @Override public double getTimeOffset() { return 0; }
  @Override public double getMaxDuration() { return DURATION; }
  @Override public boolean isBumper() { return false; }
}
