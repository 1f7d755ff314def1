// Stand-in for the Brightcove player SDK (not served by any registry). A renderer can't be had here,
// so this player plays a clock, not pixels: start, pause, seekTo and stopPlayback emit the player
// events, whose default actions run the clock; while it runs, "progress" comes every 500 ms, and
// "completed" when the clock reaches the video's duration.
package com.brightcove.player.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.brightcove.player.analytics.Analytics;
import com.brightcove.player.display.ExoPlayerVideoDisplayComponent;
import com.brightcove.player.display.VideoDisplayComponent;
import com.brightcove.player.event.Default;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.mediacontroller.BrightcoveMediaController;
import com.brightcove.player.model.Video;

import java.util.HashMap;
import java.util.Map;

/**
 * Playback state lives only in position and playing, shared by the public calls, the default
 * listeners registered in finishInitialization and the tick on the main looper; in this stub each
 * tick adds a fixed 500 ms rather than measured time, unlike the Brightcove SDK, whose playhead
 * comes from the ExoPlayer it drives. Completion needs a positive duration, so a video with
 * duration 0 emits progress until pause or stop, and a seek lands between ticks without restarting
 * the clock.
 */
public class BrightcoveExoPlayerVideoView extends FrameLayout {
  private static final int PROGRESS_INTERVAL = 500;

  private final EventEmitter eventEmitter = new EventEmitter();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Analytics analytics;
  private RenderView renderView;
  private VideoDisplayComponent videoDisplay;
  private BrightcoveMediaController mediaController;

  private Video video;
  private int position;
  private boolean playing;

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      int duration = video.getDuration();
      position += PROGRESS_INTERVAL;
      if (duration > 0 && position >= duration) {
        position = duration;
        emit("progress");
        playing = false;
        emit("completed");
      } else {
        emit("progress");
        handler.postDelayed(this, PROGRESS_INTERVAL);
      }
    }
  };

  public BrightcoveExoPlayerVideoView(Context context) {
    super(context);
    analytics = new Analytics("bcsdk://" + context.getPackageName());
  }

  /** Builds the render view, the display component and the media controller. */
  public void finishInitialization() {
    try {
      renderView = getRenderViewClass().getConstructor(Context.class).newInstance(getContext());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    addView((View) renderView);
    videoDisplay = createVideoDisplayComponent(eventEmitter);

    eventEmitter.on("play", new EventListener() {
      @Default
      @Override
      public void processEvent(Event event) {
        playing = true;
        emit("didPlay");
        handler.postDelayed(tick, PROGRESS_INTERVAL);
      }
    });
    eventEmitter.on("pause", new EventListener() {
      @Default
      @Override
      public void processEvent(Event event) {
        stopClock();
        emit("didPause");
      }
    });
    eventEmitter.on("seekTo", new EventListener() {
      @Default
      @Override
      public void processEvent(Event event) {
        position = event.getIntegerProperty("seekPosition");
        emit("didSeekTo");
      }
    });
    eventEmitter.on("stop", new EventListener() {
      @Default
      @Override
      public void processEvent(Event event) {
        stopClock();
        position = 0;
        emit("didStop");
      }
    });

    mediaController = new BrightcoveMediaController(this);
  }

  protected Class<? extends RenderView> getRenderViewClass() {
    return BrightcoveSurfaceView.class;
  }

  protected VideoDisplayComponent createVideoDisplayComponent(EventEmitter eventEmitter) {
    return new ExoPlayerVideoDisplayComponent(getRenderView(), eventEmitter);
  }

  /** Sets the video: didSetVideo, didSetSource (its first source) and videoDurationChanged. */
  public void add(Video video) {
    stopClock();
    this.video = video;
    position = 0;
    emit("didSetVideo");
    if (!video.getSources().isEmpty()) {
      Map<String, Object> properties = new HashMap<>();
      properties.put("source", video.getSources().get(0));
      emit("didSetSource", properties);
      emit("videoDurationChanged", properties);
    }
  }

  public void clear() {
    stopClock();
    video = null;
    position = 0;
  }

  public void start() {
    if (video != null && !playing) {
      emit("play");
    }
  }

  public void pause() {
    if (playing) {
      emit("pause");
    }
  }

  public void seekTo(int msec) {
    Map<String, Object> properties = new HashMap<>();
    properties.put("seekPosition", msec);
    emit("seekTo", properties);
  }

  public void stopPlayback() {
    if (video != null) {
      emit("stop");
    }
  }

  public boolean isPlaying() {
    return playing;
  }

  public int getCurrentPosition() {
    return position;
  }

  public EventEmitter getEventEmitter() {
    return eventEmitter;
  }

  public RenderView getRenderView() {
    return renderView;
  }

  public VideoDisplayComponent getVideoDisplay() {
    return videoDisplay;
  }

  public BrightcoveMediaController getBrightcoveMediaController() {
    return mediaController;
  }

  public Analytics getAnalytics() {
    return analytics;
  }

  private void stopClock() {
    playing = false;
    handler.removeCallbacks(tick);
  }

  private void emit(String type) {
    emit(type, new HashMap<String, Object>());
  }

  /** Every player event carries the video, the playhead and the duration (ms). */
  private void emit(String type, Map<String, Object> properties) {
    if (video != null) {
      properties.put("video", video);
      properties.put("duration", video.getDuration());
    }
    properties.put("playheadPosition", position);
    eventEmitter.emit(type, properties);
  }
}
