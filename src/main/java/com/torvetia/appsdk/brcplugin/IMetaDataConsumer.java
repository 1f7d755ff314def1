package com.torvetia.appsdk.brcplugin;

import com.brightcove.player.event.Event;

import java.util.Map;

/**
 * Supplies the Plugin with the app's metadata for a player event: content metadata for
 * loadMetadata and channel data for play.
 */
public interface IMetaDataConsumer {
    Map<String, String> getMetaData(Event event);

    Map<String, String> getPlayData(Event event);
}
