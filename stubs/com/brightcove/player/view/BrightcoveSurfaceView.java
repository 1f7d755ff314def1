// Stand-in for the Brightcove player SDK (not served by any registry): a plain surface as render view.
package com.brightcove.player.view;

import android.content.Context;
import android.view.SurfaceView;

public class BrightcoveSurfaceView extends SurfaceView implements RenderView {
  public BrightcoveSurfaceView(Context context) {
    super(context);
  }

  @Override
  public boolean isVrMode() {
    return false;
  }
}
