// Stand-in for the Brightcove player SDK (not served by any registry): the player's analytics
// settings; destination names where the player's viewing data is reported from.
package com.brightcove.player.analytics;

public class Analytics {
  public String destination;

  public Analytics(String destination) {
    this.destination = destination;
  }
}
