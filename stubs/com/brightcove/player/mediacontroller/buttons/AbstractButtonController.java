// Stand-in for the Brightcove player SDK (not served by any registry): drives one control-bar
// button through its states; a tap emits the current state's event.
package com.brightcove.player.mediacontroller.buttons;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;

import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.mediacontroller.BrightcoveControlBar;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractButtonController extends AbstractComponent {
  protected final List<ButtonState> stateList = new ArrayList<>();
  protected final BrightcoveExoPlayerVideoView videoView;
  private final Button button;

  public AbstractButtonController(Context context, BrightcoveExoPlayerVideoView videoView, BrightcoveControlBar controlBar, int buttonId, Typeface typeface) {
    super(videoView.getEventEmitter(), AbstractButtonController.class);
    this.videoView = videoView;
    button = (Button) controlBar.findViewById(buttonId);
    button.setTypeface(typeface);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        eventEmitter.emit(stateList.get(getManagedState()).eventType);
      }
    });
  }

  public abstract int getManagedState();

  public int getVisibilityState() {
    return View.VISIBLE;
  }

  public Button getButton() {
    return button;
  }

  /** Shows the current state on the button. */
  public void syncStates() {
    ButtonState state = stateList.get(getManagedState());
    button.setText(state.text);
    button.setContentDescription(state.contentDescription);
    button.setVisibility(getVisibilityState());
  }
}
