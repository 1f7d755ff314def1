// Stand-in for the Brightcove player SDK (not served by any registry): a part of the player that
// talks to the others through the event bus.
package com.brightcove.player.event;

public interface Component {
}
