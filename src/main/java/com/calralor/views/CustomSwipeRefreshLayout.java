/*
 * Swipe-to-refresh layout that, once it decides to intercept a touch gesture, asks its ancestors
 * not to intercept the rest of it, so the pull gesture stays with this layout.
 */
package com.calralor.views;

import android.view.MotionEvent;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.views.swiperefresh.ReactSwipeRefreshLayout;

public class CustomSwipeRefreshLayout extends ReactSwipeRefreshLayout {

  public CustomSwipeRefreshLayout(ReactContext reactContext) {
    super(reactContext);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    boolean shouldIntercept = super.onInterceptTouchEvent(event);
    if (shouldIntercept) {
      requestDisallowInterceptTouchEvent(true);
    }

    return shouldIntercept;
  }
}
