/*
 * A React Native horizontal scroll view that decides, during each gesture, whether its parent may
 * intercept touches. It claims the gesture on down, keeps the claim while vertical travel from the
 * down point stays below the touch slop, and gives it up once travel reaches the slop or on any
 * other action; touches the view handles itself renew the claim.
 */
package com.calralor.views;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.views.scroll.FpsListener;
import com.facebook.react.views.scroll.ReactHorizontalScrollView;

public class CustomScrollView extends ReactHorizontalScrollView {

    private float mTouchSlop;
    private int mActivePointerId;
    private float mLastMotionY;

    public CustomScrollView(final ReactContext context, final FpsListener fpsListener) {
        super(context, fpsListener);
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The parent class result is returned unchanged; this method only changes what the parent
        // is allowed to do.
        final boolean isEventIntercepted = super.onInterceptTouchEvent(event);
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Distance is measured from the down position, not the last move, so with a slop
                // of 24 px a finger going from y 100 to 120 keeps the claim and to 130 releases
                // it.
                final float distanceY = Math.abs(mLastMotionY - event.getY());
                if (distanceY < mTouchSlop) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            default:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return isEventIntercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final boolean isTouchEventHandled = super.onTouchEvent(event);
        if (isTouchEventHandled) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return isTouchEventHandled;
    }
}
