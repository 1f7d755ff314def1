// Part of the Brightcove IMA plugin stand-in (stubs/): an IMA AdsManager that plays its one plain
// ad on a clock. init() loads it (LOADED); start() plays the break: CONTENT_PAUSE_REQUESTED,
// STARTED, AD_PROGRESS every 500 ms with the quartiles, COMPLETED, CONTENT_RESUME_REQUESTED and
// ALL_ADS_COMPLETED; pause() and resume() stop and restart the clock (PAUSED, RESUMED).
package com.brightcove.ima;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType;
import com.google.ads.interactivemedia.v3.api.AdProgressInfo;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class PlainAdsManager implements AdsManager {
  private static final int PROGRESS_INTERVAL = 500;

  private final PlainAd ad;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<AdEvent.AdEventListener> listeners = new ArrayList<>();
  private int position;
  private boolean playing;
  private boolean started;

  /**
   * Progress comes from this main-thread clock at 500 ms a tick, where in IMA it follows the ad
   * player's playhead. A 5-second ad takes ten ticks. The tick that moves position from 1000 to
   * 1500 ms fires FIRST_QUARTILE, because 1500 × 4 ≥ 5000 while 1000 × 4 is not.
   */
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      int duration = (int) (PlainAd.DURATION * 1000);
      int quartile = position * 4 / duration;
      position = Math.min(position + PROGRESS_INTERVAL, duration);
      fire(AdEventType.AD_PROGRESS);
      if (quartile < 1 && position * 4 >= duration) fire(AdEventType.FIRST_QUARTILE);
      if (quartile < 2 && position * 2 >= duration) fire(AdEventType.MIDPOINT);
      if (quartile < 3 && position * 4 >= duration * 3) fire(AdEventType.THIRD_QUARTILE);
      if (position < duration) {
        handler.postDelayed(this, PROGRESS_INTERVAL);
      } else {
        playing = false;
        fire(AdEventType.COMPLETED);
        fire(AdEventType.CONTENT_RESUME_REQUESTED);
        fire(AdEventType.ALL_ADS_COMPLETED);
      }
    }
  };

  PlainAdsManager(PlainAd ad) {
    this.ad = ad;
  }

  private void fire(final AdEventType type) {
    AdEvent event = new AdEvent() {
      @Override public Ad getAd() { return ad; }
      @Override public AdEventType getType() { return type; }
      @Override public Map<String, String> getAdData() { return null; }
      @Override public String toString() { return "AdEvent[type=" + type + ", ad=" + ad.getAdId() + "]"; }
    };
    for (AdEvent.AdEventListener listener : new ArrayList<>(listeners)) {
      listener.onAdEvent(event);
    }
  }

  @Override public void init() { fire(AdEventType.LOADED); }
  @Override public void init(AdsRenderingSettings settings) { init(); }

  @Override
  public void start() {
    if (started) return;
    started = true;
    playing = true;
    fire(AdEventType.CONTENT_PAUSE_REQUESTED);
    fire(AdEventType.STARTED);
    handler.postDelayed(tick, PROGRESS_INTERVAL);
  }

  @Override
  public void pause() {
    if (!playing) return;
    playing = false;
    handler.removeCallbacks(tick);
    fire(AdEventType.PAUSED);
  }

  @Override
  public void resume() {
    if (playing || !started || position >= PlainAd.DURATION * 1000) return;
    playing = true;
    fire(AdEventType.RESUMED);
    handler.postDelayed(tick, PROGRESS_INTERVAL);
  }

  @Override
  public void destroy() {
    playing = false;
    handler.removeCallbacks(tick);
    listeners.clear();
  }

  @Override public void addAdEventListener(AdEvent.AdEventListener listener) { listeners.add(listener); }
  @Override public void removeAdEventListener(AdEvent.AdEventListener listener) { listeners.remove(listener); }
  /**
   * Error listeners are dropped here, so no AdErrorEvent ever reaches the app. IMA, by contrast,
   * reports ad load and playback errors to them.
   */
  @Override public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) { }
  @Override public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) { }
  @Override public Ad getCurrentAd() { return ad; }
  @Override public VideoProgressUpdate getAdProgress() { return new VideoProgressUpdate(position, (long) (PlainAd.DURATION * 1000)); }
  @Override public AdProgressInfo getAdProgressInfo() { return null; }
  @Override public List<Float> getAdCuePoints() { return Collections.singletonList(0f); }
  @Override public boolean isCustomPlaybackUsed() { return false; }
  @Override public void skip() { }
  @Override public void clicked() { }
  @Override public void focus() { }
  @Override public void discardAdBreak() { }
  @Override public void requestNextAdBreak() { }
}
