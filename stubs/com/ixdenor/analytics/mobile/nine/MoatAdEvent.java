// Stand-in for the Moat SDK (a measurement service: not rebuilt here): an ad event; the playhead
// it is given is not measured here.
package com.ixdenor.analytics.mobile.nine;

public class MoatAdEvent {
  public static final Integer DEFAULT_POSITION = Integer.MIN_VALUE;

  final MoatAdEventType eventType;

  public MoatAdEvent(MoatAdEventType eventType, Integer adPlayhead) {
    this.eventType = eventType;
  }
}
