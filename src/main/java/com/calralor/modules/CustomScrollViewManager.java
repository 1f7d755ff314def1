/*
 * View manager that builds CustomScrollView instead of the stock horizontal scroll view and hands
 * it the FPS listener given at construction.
 */
package com.calralor.modules;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.scroll.FpsListener;
import com.facebook.react.views.scroll.ReactHorizontalScrollViewManager;
import com.calralor.views.CustomScrollView;

public class CustomScrollViewManager extends ReactHorizontalScrollViewManager {
    protected static final String REACT_CLASS = "CustomScrollView";

    /**
     * Null when the no-argument constructor was used, and passed unchanged to every view created.
     */
    private FpsListener mFpsListener = null;

    public CustomScrollViewManager() {
        super();
    }

    public CustomScrollViewManager(FpsListener fpsListener) {
        super(fpsListener);
        mFpsListener = fpsListener;
    }

    @Override
    public CustomScrollView createViewInstance(ThemedReactContext context) {
        return new CustomScrollView(context, mFpsListener);
    }

}
