package com.calralor.brightcoveplayer;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brightcove.ima.GoogleIMAComponent;

/**
 * The ad overlay above the player: hidden until an ad break starts, shown for the break. It
 * marks the break with a plain "Ad" label over black while the ad plays behind it.
 */
public class AdContainer extends FrameLayout {
  private GoogleIMAComponent googleIMAComponent;

  public AdContainer(Context context) {
    super(context);
    setBackgroundColor(Color.argb(96, 0, 0, 0));
    setVisibility(View.GONE);

    TextView label = new TextView(context);
    label.setText("Ad");
    label.setTextColor(Color.WHITE);
    label.setBackgroundColor(Color.BLACK);
    addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
  }

  public void setGoogleIMAComponent(GoogleIMAComponent googleIMAComponent) {
    this.googleIMAComponent = googleIMAComponent;
  }

  public void show() {
    setVisibility(View.VISIBLE);
    bringToFront();
  }

  public void hide() {
    setVisibility(View.GONE);
  }
}
