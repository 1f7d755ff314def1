// Stand-in for the Brightcove player SDK (not served by any registry): puts the app's control bar
// (layout/media_controller) over the video and shows it, with didShowMediaControls, once a video
// is set. Its play button starts and pauses the video.
package com.brightcove.player.mediacontroller;

import android.view.LayoutInflater;
import android.view.View;

import com.brightcove.player.R;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;

public class BrightcoveMediaController {
  private final BrightcoveControlBar controlBar;

  public BrightcoveMediaController(final BrightcoveExoPlayerVideoView videoView) {
    controlBar = (BrightcoveControlBar) LayoutInflater.from(videoView.getContext())
        .inflate(R.layout.media_controller, videoView, false);
    videoView.addView(controlBar);

    controlBar.findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (videoView.isPlaying()) {
          videoView.pause();
        } else {
          videoView.start();
        }
      }
    });

    videoView.getEventEmitter().on("didSetVideo", new EventListener() {
      @Override
      public void processEvent(Event event) {
        controlBar.setVisibility(View.VISIBLE);
        videoView.getEventEmitter().emit("didShowMediaControls");
      }
    });
  }

  public BrightcoveControlBar getBrightcoveControlBar() {
    return controlBar;
  }
}
