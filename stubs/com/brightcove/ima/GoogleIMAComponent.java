// Stand-in for the Brightcove IMA plugin (not served by any registry; the ad services behind it are
// not rebuilt). With ad rules on, a newly set video makes it ask the app for ad requests
// (adsRequestForVideo); each request gets one plain linear preroll (PlainAd) played by an IMA
// AdsManager (PlainAdsManager), handed to the app with adsManagerLoaded. The first play then
// starts the preroll in place of the content; the manager's IMA events come to the player as
// adBreakStarted, adStarted, adProgress, adPaused, adResumed, adCompleted and adBreakCompleted,
// after which the content plays.
package com.brightcove.ima;

import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleIMAComponent extends AbstractComponent implements AdEvent.AdEventListener {
  public static class Builder {
    private final BrightcoveExoPlayerVideoView videoView;
    private final EventEmitter eventEmitter;
    private boolean useAdRules;

    public Builder(BrightcoveExoPlayerVideoView videoView, EventEmitter eventEmitter) {
      this.videoView = videoView;
      this.eventEmitter = eventEmitter;
    }

    public Builder setUseAdRules(boolean useAdRules) {
      this.useAdRules = useAdRules;
      return this;
    }

    public GoogleIMAComponent build() {
      GoogleIMAComponent component = new GoogleIMAComponent(videoView, eventEmitter);
      component.useAdRules(useAdRules);
      return component;
    }
  }

  private static int adCount;

  private final BrightcoveExoPlayerVideoView videoView;
  private final List<PlainAdsManager> pending = new ArrayList<>();
  private PlainAdsManager playing;
  private boolean useAdRules;
  private boolean inAdBreak;
  private Object video;

  private GoogleIMAComponent(BrightcoveExoPlayerVideoView videoView, EventEmitter eventEmitter) {
    super(eventEmitter, GoogleIMAComponent.class);
    this.videoView = videoView;

    addListener("didSetVideo", new EventListener() {
      @Override
      public void processEvent(Event event) {
        pending.clear();
        video = event.properties.get("video");
        if (GoogleIMAComponent.this.useAdRules) {
          requestAds();
        }
      }
    });

    // The content waits while a preroll is due or an ad plays.
    addListener("play", new EventListener() {
      @Override
      public void processEvent(Event event) {
        if (inAdBreak) {
          event.preventDefault();
        } else if (!pending.isEmpty()) {
          event.preventDefault();
          playing = pending.remove(0);
          playing.start();
        }
      }
    });
  }

  public void useAdRules(boolean useAdRules) {
    this.useAdRules = useAdRules;
  }

  private void requestAds() {
    Map<String, Object> properties = new HashMap<>();
    properties.put("video", video);
    eventEmitter.request("adsRequestForVideo", properties, new EventListener() {
      @Override
      @SuppressWarnings("unchecked")
      public void processEvent(Event event) {
        // the ad server at request.getAdTagUrl() is not asked: each request gets the plain preroll
        for (AdsRequest request : (List<AdsRequest>) event.properties.get("adsRequests")) {
          PlainAdsManager adsManager = new PlainAdsManager(new PlainAd("preroll-" + (++adCount)));
          adsManager.addAdEventListener(GoogleIMAComponent.this);
          Map<String, Object> loaded = new HashMap<>();
          loaded.put("adsManager", adsManager);
          eventEmitter.emit("adsManagerLoaded", loaded);
          adsManager.init();
          pending.add(adsManager);
        }
      }
    });
  }

  @Override
  public void onAdEvent(AdEvent adEvent) {
    Map<String, Object> properties = new HashMap<>();
    properties.put("adEvent", adEvent);
    properties.put("adId", adEvent.getAd().getAdId());
    properties.put("type", "linear");
    properties.put("video", video);
    switch (adEvent.getType()) {
      case CONTENT_PAUSE_REQUESTED:
        inAdBreak = true;
        eventEmitter.emit("adBreakStarted", properties);
        break;
      case STARTED:
        eventEmitter.emit("adStarted", properties);
        break;
      case AD_PROGRESS:
        properties.put("playheadPosition", (int) playing.getAdProgress().getCurrentTimeMs());
        eventEmitter.emit("adProgress", properties);
        break;
      case PAUSED:
        eventEmitter.emit("adPaused", properties);
        break;
      case RESUMED:
        eventEmitter.emit("adResumed", properties);
        break;
      case COMPLETED:
        eventEmitter.emit("adCompleted", properties);
        break;
      case CONTENT_RESUME_REQUESTED:
        inAdBreak = false;
        eventEmitter.emit("adBreakCompleted", properties);
        videoView.start();
        break;
      default:
        break;
    }
  }
}
