/*
 * Forwards context, events and the opt-out URL from the React layer straight to NielsenManager,
 * adding no state of its own.
 */
package com.calralor.tracking;

import com.facebook.react.bridge.ReadableMap;

public class Tracking {
    public static final String EVENT_VIEW = "view";
    public static final String EVENT_CLICK = "click";

    public static final String TRACKING_NIELSEN = "nielsen";

    public static void setContext(final ReadableMap data, final ReadableMap tracking) {
        // The nested nielsen map wins when present; otherwise the whole data map becomes the
        // context.
        NielsenManager.setContext(tracking.hasKey(TRACKING_NIELSEN) ? tracking.getMap(TRACKING_NIELSEN) : data);
    }

    public static void trackEvent(final String type, ReadableMap data) {
        NielsenManager.trackEvent(type, data);
    }

    public static String getOptOutUrl() {
        return NielsenManager.getOptOutUrl();
    }
}
