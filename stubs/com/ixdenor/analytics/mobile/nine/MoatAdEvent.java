// Stand-in for the Moat SDK (a measurement service: not rebuilt here): an ad event at a playhead.
package com.ixdenor.analytics.mobile.nine;

public class MoatAdEvent {
  public static final Integer DEFAULT_POSITION = Integer.MIN_VALUE;

  final MoatAdEventType eventType;
  final Integer adPlayhead;

  public MoatAdEvent(MoatAdEventType eventType, Integer adPlayhead) {
    this.eventType = eventType;
    this.adPlayhead = adPlayhead;
  }
}
