// Stand-in for the Nielsen App SDK (a measurement service: not rebuilt here): logs the app's
// foreground and background changes.
package com.torvetia.app.sdk;

import android.content.Context;
import android.util.Log;

public class AppLaunchMeasurementManager {
  public static void appInForeground(Context context) {
    Log.i(AppSdk.TAG, "appInForeground " + context.getPackageName());
  }

  public static void appInBackground(Context context) {
    Log.i(AppSdk.TAG, "appInBackground " + context.getPackageName());
  }
}
