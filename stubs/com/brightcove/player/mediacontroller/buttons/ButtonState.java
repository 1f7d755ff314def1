// Stand-in for the Brightcove player SDK (not served by any registry): one state of a control-bar
// button, with the event a tap emits in that state.
package com.brightcove.player.mediacontroller.buttons;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ButtonState {
  final String text;
  final String contentDescription;
  final String eventType;

  public ButtonState(Context context, int textId, int contentDescriptionId, Drawable image, String eventType) {
    this.text = context.getString(textId);
    this.contentDescription = context.getString(contentDescriptionId);
    this.eventType = eventType;
  }
}
