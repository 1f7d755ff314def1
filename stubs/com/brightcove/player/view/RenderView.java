// Stand-in for the Brightcove player SDK (not served by any registry): the surface video is drawn on.
package com.brightcove.player.view;

public interface RenderView {
  boolean isVrMode();

  void setVisibility(int visibility);
}
