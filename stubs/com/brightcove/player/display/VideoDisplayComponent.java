// Stand-in for the Brightcove player SDK (not served by any registry): the part that shows the
// video on the render view.
package com.brightcove.player.display;

import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.view.RenderView;

public class VideoDisplayComponent extends AbstractComponent {
  public VideoDisplayComponent(RenderView renderView, EventEmitter eventEmitter) {
    super(eventEmitter, VideoDisplayComponent.class);
  }
}
