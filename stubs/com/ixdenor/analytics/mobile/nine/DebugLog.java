// Stand-in for the Moat SDK (a measurement service: not rebuilt here): its log (tag Moat).
package com.ixdenor.analytics.mobile.nine;

import android.util.Log;

final class DebugLog {
  static void log(int priority, String tag, Object source, String message) {
    Log.println(priority, "Moat", tag + " " + message);
  }

  static void logWithPrefix(String prefix, String message) {
    Log.i("Moat", prefix + message);
  }
}
