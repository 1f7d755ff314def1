// Stand-in for the AppNexus banner SDK (an ad service: not rebuilt here): its global settings, logged.
package com.appnexus.opensdk;

import android.location.Location;
import android.util.Log;

public class SDKSettings {
  public static void useHttps(boolean useHttps) {
    Log.d("AppNexus", "useHttps " + useHttps);
  }

  public static void setLocation(Location location) {
    Log.d("AppNexus", "location " + location);
  }
}
