// Stand-in for the Moat SDK (a measurement service: not rebuilt here): a tracker of one ad. It
// measures nothing: starting (after its own checks) and each event are logged (tag Moat).
package com.ixdenor.analytics.mobile.nine;

import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

abstract class BaseTracker {
  private final String partnerCode;

  BaseTracker(String partnerCode) {
    this.partnerCode = partnerCode;
  }

  abstract Map<String, Object> getVideoProperties() throws ErrorReporter;

  abstract String getTrackerName();

  void checkForErrors(List<String> errors) throws ErrorReporter {
    if (partnerCode == null || partnerCode.isEmpty()) {
      errors.add("No partner code");
    }
  }

  void startTracking(Map<String, String> levels, View view) {
    try {
      List<String> errors = new ArrayList<>();
      checkForErrors(errors);
      if (!errors.isEmpty()) {
        throw new ErrorReporter(getTrackerName() + " not started: " + errors);
      }
      DebugLog.log(Log.INFO, getTrackerName(), this, "startTracking " + partnerCode + " " + levels + " " + getVideoProperties() + " on " + view.getClass().getSimpleName());
    } catch (ErrorReporter e) {
      ErrorReporter.report(e);
    }
  }

  void dispatchEvent(MoatAdEvent event) {
    DebugLog.log(Log.INFO, getTrackerName(), this, "dispatchEvent " + event.eventType);
  }
}
