// Stand-in for the Brightcove player SDK (not served by any registry): the player's event bus.
// Events are delivered at once, in the order the listeners were added; listeners whose
// processEvent is marked @Default run last, unless one before them called preventDefault.
package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EventEmitter {
  private final List<String> types = new ArrayList<>();
  private final List<EventListener> listeners = new ArrayList<>();

  public int on(String type, EventListener listener) {
    types.add(type);
    listeners.add(listener);
    return listeners.size() - 1;
  }

  /** Takes off the listener that {@link #on} gave this token for this type. */
  public void off(String type, int token) {
    if (types.get(token).equals(type)) {
      listeners.set(token, null);
    }
  }

  public void emit(String type) {
    emit(type, null);
  }

  public void emit(String type, Map<String, Object> properties) {
    dispatch(event(type, properties));
  }

  /** Emits an event whose listeners answer through {@link #respond(Event)}. */
  public void request(String type, Map<String, Object> properties, EventListener responder) {
    Event event = event(type, properties);
    event.responder = responder;
    dispatch(event);
  }

  public void respond(Event event) {
    if (event.responder != null) {
      event.responder.processEvent(event);
    }
  }

  private static Event event(String type, Map<String, Object> properties) {
    Event event = new Event(type);
    if (properties != null) {
      event.properties.putAll(properties);
    }
    return event;
  }

  private void dispatch(Event event) {
    List<EventListener> defaults = new ArrayList<>();
    for (int i = 0; i < listeners.size(); i++) {
      EventListener listener = listeners.get(i);
      if (listener == null || !types.get(i).equals(event.getType())) {
        continue;
      }
      if (isDefault(listener)) {
        defaults.add(listener);
      } else {
        listener.processEvent(event);
      }
    }
    for (EventListener listener : defaults) {
      if (!event.isDefaultPrevented()) {
        listener.processEvent(event);
      }
    }
  }

  private static boolean isDefault(EventListener listener) {
    try {
      return listener.getClass().getMethod("processEvent", Event.class).isAnnotationPresent(Default.class);
    } catch (NoSuchMethodException e) {
      return false;
    }
  }
}
