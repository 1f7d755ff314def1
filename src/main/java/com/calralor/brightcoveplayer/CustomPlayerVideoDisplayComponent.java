/*
 * Subclasses the ExoPlayer-based display component with no changes, passing the render view and
 * event emitter straight to the parent constructor.
 */
package com.calralor.brightcoveplayer;

import com.brightcove.player.display.ExoPlayerVideoDisplayComponent;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.view.RenderView;

public class CustomPlayerVideoDisplayComponent extends ExoPlayerVideoDisplayComponent {

  public CustomPlayerVideoDisplayComponent(RenderView renderView, EventEmitter eventEmitter) {
    super(renderView, eventEmitter);
  }
}
