// Stand-in for the Brightcove player SDK (not served by any registry): a component bound to an emitter.
package com.brightcove.player.event;

public abstract class AbstractComponent implements Component {
  protected EventEmitter eventEmitter;

  public AbstractComponent(EventEmitter eventEmitter, Class<? extends Component> componentClass) {
    this.eventEmitter = eventEmitter;
  }

  public int addListener(String type, EventListener listener) {
    return eventEmitter.on(type, listener);
  }
}
