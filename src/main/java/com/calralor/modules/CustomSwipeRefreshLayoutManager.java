package com.calralor.modules;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.swiperefresh.SwipeRefreshLayoutManager;
import com.calralor.views.CustomSwipeRefreshLayout;

/**
 * Adds no behaviour of its own beyond creating CustomSwipeRefreshLayout, and inherits everything
 * else from SwipeRefreshLayoutManager.
 */
public class CustomSwipeRefreshLayoutManager extends SwipeRefreshLayoutManager {
    @Override
    public CustomSwipeRefreshLayout createViewInstance(ThemedReactContext reactContext) {
        return new CustomSwipeRefreshLayout(reactContext);
    }
}
