// Stand-in for the Moat SDK (a measurement service: not rebuilt here): an error inside the SDK,
// and where errors are reported (logged, never thrown at the app).
package com.ixdenor.analytics.mobile.nine;

import android.util.Log;

class ErrorReporter extends Exception {
  ErrorReporter(String message) {
    super(message);
  }

  static void report(Exception e) {
    Log.e("Moat", "error", e);
  }
}
