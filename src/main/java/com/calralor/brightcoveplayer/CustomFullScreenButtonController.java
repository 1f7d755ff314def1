/*
 * Adds a fullscreen toggle to the Brightcove control bar whose two states, enter at index 0 and
 * exit at index 1, emit enterCustomFullScreen and exitCustomFullScreen. FullScreenHandler turns
 * those into onEnterFullScreen, which opens FullscreenVideoActivity, and onExitFullScreen, which
 * moves the player view back into BrightcovePlayer. Each then emits a did event that
 * BrightcovePlayer reports to React. isFullScreen drives both the button's state and which
 * activity getCurrentActivity returns.
 */
package com.calralor.brightcoveplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.brightcove.player.event.Default;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.mediacontroller.BrightcoveControlBar;
import com.brightcove.player.mediacontroller.buttons.AbstractButtonController;
import com.brightcove.player.mediacontroller.buttons.ButtonState;
import com.calralor.FullscreenVideoActivity;
import com.calralor.R;

public class CustomFullScreenButtonController extends AbstractButtonController {

  private boolean isFullScreen;
  private Activity activity;
  private CustomPlayerView playerView;
  private BrightcovePlayer brightcovePlayer;
  private FullscreenVideoActivity fullscreenVideoActivity;

  public CustomFullScreenButtonController(Context context, Activity activity, BrightcovePlayer brightcovePlayer, BrightcoveControlBar controlBar, Typeface typeface) {
    super(context, brightcovePlayer.getPlayerView(), controlBar, R.id.fullscreen_custom, typeface);

    this.activity = activity;
    this.brightcovePlayer = brightcovePlayer;
    this.playerView = brightcovePlayer.getPlayerView();

    Drawable enterFullScreenImage = controlBar.getImage(BrightcoveControlBar.ENTER_FULL_SCREEN_IMAGE);
    Drawable exitFullScreenImage = controlBar.getImage(BrightcoveControlBar.EXIT_FULL_SCREEN_IMAGE);

    stateList.add(new ButtonState(context, com.brightcove.player.R.string.brightcove_controls_enter_full_screen, com.brightcove.player.R.string.desc_enter_full_screen, enterFullScreenImage, "enterCustomFullScreen"));
    stateList.add(new ButtonState(context, com.brightcove.player.R.string.brightcove_controls_exit_full_screen, com.brightcove.player.R.string.desc_exit_full_screen, exitFullScreenImage, "exitCustomFullScreen"));

    FullScreenHandler fullScreenHandler = new FullScreenHandler();
    addListener("enterCustomFullScreen", fullScreenHandler);
    addListener("exitCustomFullScreen", fullScreenHandler);

    addListener("didEnterCustomFullScreen", fullScreenHandler);
    addListener("didExitCustomFullScreen", fullScreenHandler);

    addListener("enteredVrMode", fullScreenHandler);
    addListener("exitedVrMode", fullScreenHandler);

    syncStates();
  }

  @Override
  public int getManagedState() {
    if (isFullScreen) {
      return 1;
    }
    return 0;
  }

  @Override
  public int getVisibilityState() {
    if (videoView.getRenderView().isVrMode()) {
      return View.GONE;
    }
    return super.getVisibilityState();
  }

  private class FullScreenHandler implements EventListener {
    @Override
    @Default
    public void processEvent(Event event) {
      // Every event handled here ends in syncStates, so the did events, which match none of these
      // checks, only refresh the button's icon.
      if (event.getType() == "enterCustomFullScreen") {
        onEnterFullScreen();
      }
      if (event.getType() == "exitCustomFullScreen") {
        onExitFullScreen();
      }

      if (event.getType() == "enteredVrMode") {
        getButton().setVisibility(View.INVISIBLE);
      }
      if (event.getType() == "exitedVrMode") {
        getButton().setVisibility(View.VISIBLE);
      }

      syncStates();
    }
  }

  public void onEnterFullScreen() {
    // The guard stops a second activity launch if enter arrives twice; the flag is set before the
    // launch and the did event is emitted after it.
    if (isFullScreen) {
      return;
    }

    isFullScreen = true;

    FullscreenVideoActivity.LaunchFullscreenActivity(brightcovePlayer.getContext(), this, brightcovePlayer);

    eventEmitter.emit("didEnterCustomFullScreen");
  }

  /**
   * Keeps the activity that shows the player while fullscreen; onExitFullScreen calls into it, so
   * it has to be set before an exit.
   */
  public void onSwitchToFullscreenActivity(FullscreenVideoActivity _fullscreenVideoActivity) {
    fullscreenVideoActivity = _fullscreenVideoActivity;
    playerView.forceMeasure();
    brightcovePlayer.forceShowControlBar();
  }

  public void onExitFullScreen() {
    if (!isFullScreen) {
      return;
    }

    isFullScreen = false;
    // The activity is told to exit before the player view is reattached to brightcovePlayer,
    // re-measured and given a visible control bar.
    fullscreenVideoActivity.onExitFullscreen();

    playerView.changeParent(brightcovePlayer);

    playerView.forceMeasure();
    brightcovePlayer.forceShowControlBar();

    eventEmitter.emit("didExitCustomFullScreen");
    fullscreenVideoActivity = null;
  }

  public Activity getCurrentActivity() {
    return (isFullScreen) ? fullscreenVideoActivity : activity;
  }
}
