// Stand-in for the Brightcove player SDK (not served by any registry): an event on the player's bus.
package com.brightcove.player.event;

import java.util.HashMap;
import java.util.Map;

public class Event {
  public final Map<String, Object> properties = new HashMap<>();
  private final String type;
  private boolean defaultPrevented;
  EventListener responder;

  public Event(String type) {
    this.type = type;
  }

  /** The very string the event was emitted with. */
  public String getType() {
    return type;
  }

  public int getIntegerProperty(String key) {
    Object value = properties.get(key);
    return value instanceof Number ? ((Number) value).intValue() : -1;
  }

  /** Keeps the listeners marked {@link Default} from running for this event. */
  public void preventDefault() {
    defaultPrevented = true;
  }

  boolean isDefaultPrevented() {
    return defaultPrevented;
  }

  @Override
  public String toString() {
    return type + properties;
  }
}
