// Stand-in for the Moat SDK (a measurement service: not rebuilt here): start() readies the loader,
// after which trackers may be made.
package com.ixdenor.analytics.mobile.nine;

import android.app.Application;
import android.util.Log;

public class MoatAnalytics {
  private static final MoatAnalytics INSTANCE = new MoatAnalytics();

  public static MoatAnalytics getInstance() {
    return INSTANCE;
  }

  public void start(MoatOptions options, Application application) {
    LoaderState.getInstance().phase = LoaderState.LoaderPhase.READY;
    DebugLog.log(Log.DEBUG, "Analytics", this, "Started for " + application.getPackageName());
  }
}
