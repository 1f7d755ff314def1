// Stand-in for the Brightcove player SDK (not served by any registry): a marked point of a video.
package com.brightcove.player.model;

public class CuePoint {
  public enum PositionType { BEFORE, POINT_IN_TIME, AFTER }

  private final PositionType positionType;
  private final String type;

  public CuePoint(PositionType positionType, String type) {
    this.positionType = positionType;
    this.type = type;
  }

  public PositionType getPositionType() {
    return positionType;
  }

  public String getType() {
    return type;
  }
}
