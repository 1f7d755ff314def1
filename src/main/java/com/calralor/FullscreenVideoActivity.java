package com.calralor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.calralor.brightcoveplayer.BrightcovePlayer;
import com.calralor.brightcoveplayer.CustomFullScreenButtonController;

/**
 * Hosts the player full screen. A view can't travel in an Intent, so the launch hands the
 * controller and the player over through static fields; the activity moves the player into its
 * own layout and tells the controller, which moves it back on exit.
 */
public class FullscreenVideoActivity extends Activity {
  private static CustomFullScreenButtonController pendingController;
  private static BrightcovePlayer pendingPlayer;

  private CustomFullScreenButtonController controller;

  public static void LaunchFullscreenActivity(Context context, CustomFullScreenButtonController controller, BrightcovePlayer player) {
    pendingController = controller;
    pendingPlayer = player;

    Intent intent = new Intent(context, FullscreenVideoActivity.class);
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    FrameLayout root = new FrameLayout(this);
    setContentView(root);

    controller = pendingController;
    pendingPlayer.getPlayerView().changeParent(root);
    pendingController = null;
    pendingPlayer = null;
    controller.onSwitchToFullscreenActivity(this);
  }

  /**
   * Back leaves full screen through the controller, which hands the player back.
   */
  @Override
  public void onBackPressed() {
    controller.onExitFullScreen();
  }

  public void onExitFullscreen() {
    finish();
  }
}
