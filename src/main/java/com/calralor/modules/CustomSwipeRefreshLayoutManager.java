package com.calralor.modules;

import com.facebook.react.views.swiperefresh.SwipeRefreshLayoutManager;

/**
 * Adds no behaviour of its own and inherits everything from SwipeRefreshLayoutManager.
 */
public class CustomSwipeRefreshLayoutManager extends SwipeRefreshLayoutManager {
}
