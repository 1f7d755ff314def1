// Stand-in for the Moat SDK (a measurement service: not rebuilt here): makes the trackers.
package com.ixdenor.analytics.mobile.nine;

public class MoatFactory {
  public static MoatFactory create() {
    return new MoatFactory();
  }

  public IMATrackerManager createCustomTracker(IMAMoatPlugin plugin) {
    return new ImaTrackerManagerImpl(plugin.partnerCode);
  }
}
