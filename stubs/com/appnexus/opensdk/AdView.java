// Stand-in for the AppNexus banner SDK (an ad service: not rebuilt here): the view an ad shows in.
package com.appnexus.opensdk;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class AdView extends FrameLayout {
  AdView(Context context) {
    super(context);
  }
}
