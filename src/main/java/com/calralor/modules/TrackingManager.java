/*
 * React Native module that exposes the Tracking class to JS. It forwards context and event calls
 * unchanged and returns the opt-out URL through a callback.
 */
package com.calralor.modules;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.calralor.tracking.Tracking;

public class TrackingManager extends ReactContextBaseJavaModule
{
    public TrackingManager(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "TrackingManager";
    }

    @ReactMethod
    public void setContext(ReadableMap appContext, ReadableMap userContext) {
        Tracking.setContext(appContext, userContext);
    }

    @ReactMethod
    public void trackEvent(String eventId, ReadableMap eventContext) {
        Tracking.trackEvent(eventId, eventContext);
    }

    @ReactMethod
    public void getOptOutUrl(Callback callback) {
        // The URL is passed as the callback's only argument.
        callback.invoke(Tracking.getOptOutUrl());
    }
}
