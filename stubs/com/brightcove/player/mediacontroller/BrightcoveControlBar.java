// Stand-in for the Brightcove player SDK (not served by any registry): the control bar's layout.
package com.brightcove.player.mediacontroller;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BrightcoveControlBar extends LinearLayout {
  public static final int ENTER_FULL_SCREEN_IMAGE = 0;
  public static final int EXIT_FULL_SCREEN_IMAGE = 1;

  public BrightcoveControlBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /** This bar labels its buttons with words (see ButtonState), so it has no images to give. */
  public Drawable getImage(int image) {
    return null;
  }
}
