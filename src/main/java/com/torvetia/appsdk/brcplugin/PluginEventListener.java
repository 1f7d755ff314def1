package com.torvetia.appsdk.brcplugin;

/**
 * Receives the Plugin's own status events and the AppSdk callbacks it passes on.
 */
public interface PluginEventListener {
    enum PluginEvent {
        PLUGIN_INITIALISATION_FAILED,
        SDK_INITIALISATION_FAILED,
        PLAYER_ERROR,
        PROVIDED_PLUGIN_DATA_ERROR
    }

    void onPluginEvent(PluginEvent event);

    void onAppSdkEvent(long timestamp, int code, String description);
}
