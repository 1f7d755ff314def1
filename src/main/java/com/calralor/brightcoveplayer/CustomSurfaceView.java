/*
 * Brightcove surface view placed in the media-overlay layer, so it draws above other surface
 * views.
 */
package com.calralor.brightcoveplayer;

import android.content.Context;

import com.brightcove.player.view.BrightcoveSurfaceView;

public class CustomSurfaceView extends BrightcoveSurfaceView {

    public CustomSurfaceView(Context context) {
        super(context);
        setZOrderMediaOverlay(true);
    }
}
