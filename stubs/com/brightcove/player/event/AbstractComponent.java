// Stand-in for the Brightcove player SDK (not served by any registry): a component bound to an emitter.
package com.brightcove.player.event;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractComponent implements Component {
  protected EventEmitter eventEmitter;
  private final Map<Integer, String> listenerTypes = new LinkedHashMap<>();

  public AbstractComponent(EventEmitter eventEmitter, Class<? extends Component> componentClass) {
    this.eventEmitter = eventEmitter;
  }

  public int addListener(String type, EventListener listener) {
    int token = eventEmitter.on(type, listener);
    listenerTypes.put(token, type);
    return token;
  }

  /** Takes every listener this component added off its emitter. */
  public void removeListeners() {
    for (Map.Entry<Integer, String> listener : listenerTypes.entrySet()) {
      eventEmitter.off(listener.getValue(), listener.getKey());
    }
    listenerTypes.clear();
  }
}
