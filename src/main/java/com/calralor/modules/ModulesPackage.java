/*
 * Builds the app's native modules and view managers for React Native. Every call to either factory
 * makes new instances, so each returned list holds objects of its own.
 */
package com.calralor.modules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * The app's own native modules and view managers, handed to React Native by MainApplication.
 */
public class ModulesPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The three modules get the application context. JavaScript finds each module by its name,
        // not by its place in this list.
        return Arrays.<NativeModule>asList(
                new EnvironmentManager(reactContext),
                new ReviewManager(reactContext),
                new TrackingManager(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Of the four view managers, only BrightcovePlayerManager takes the context.
        return Arrays.<ViewManager>asList(
                new AdManager(),
                new BrightcovePlayerManager(reactContext),
                new CustomScrollViewManager(),
                new CustomSwipeRefreshLayoutManager()
        );
    }
}
