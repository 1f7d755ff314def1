/*
 * Robolectric tests that create the two scroll containers through JsSide and mount each inside a
 * FrameLayout that records every requestDisallowInterceptTouchEvent call it receives. start()
 * launches a fresh main activity for each test and hangs that recording parent under the React
 * root view. mount() then lays everything out at 1080x1920. Touches are sent to the parent, so
 * they reach the container from above, and each assertion reads the recorded requests, newest
 * last.
 */
package com.calralor

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.calralor.views.CustomScrollView
import com.calralor.views.CustomSwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScrollViewsTest {
  /** The view React Native mounts the scroll views in, recording what they ask of it. */
  private class Parent(context: Context) : FrameLayout(context) {
    /**
     * Each argument the child passed, in call order; the tests read last() or takeLast() to see
     * the most recent request.
     */
    val asked = mutableListOf<Boolean>()
    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
      asked += disallowIntercept
      // The request is still passed on, so the parent behaves like a plain FrameLayout apart from
      // the recording.
      super.requestDisallowInterceptTouchEvent(disallowIntercept)
    }
  }

  private lateinit var js: JsSide
  private lateinit var parent: Parent

  @Before
  fun start() {
    js = JsSide(launchMainActivity().get())
    parent = Parent(js.activity)
    // Attaching under the root view puts the parent in a real hierarchy, so disallow requests from
    // below travel up through it.
    js.activity.reactDelegate!!.reactRootView!!.addView(parent)
  }

  private fun mount(view: View): View {
    // the content React Native puts inside: it takes the touches, so the container only intercepts
    val content = View(js.activity).apply { isClickable = true }
    (view as android.view.ViewGroup).addView(content)
    parent.addView(view)
    // All three layouts are needed because dispatchTouchEvent hit-tests against laid-out bounds; a
    // view left at 0x0 would receive no touches.
    js.layout(parent, 1080, 1920)
    js.layout(view, 1080, 1920)
    content.layout(0, 0, 1080, 1920)
    return view
  }

  private fun touch(view: View, action: Int, y: Float) {
    // Only y varies between events; x stays at 500 and both times are 0, so each event is judged
    // on its vertical travel alone.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 500f, y, 0))
  }

  @Test
  fun theScrollViewKeepsTheParentOutUntilAVerticalDragPassesTheSlop() {
    val scroll = js.create<View>("AndroidHorizontalScrollView")
    assertTrue(scroll is CustomScrollView)
    mount(scroll)
    // The slop is in pixels. A move of slop - 1 stays inside it, while slop + 20 is clearly past
    // it.
    val slop = ViewConfiguration.get(js.activity).scaledTouchSlop

    touch(parent, MotionEvent.ACTION_DOWN, 100f)
    assertEquals(true, parent.asked.last())
    touch(parent, MotionEvent.ACTION_MOVE, 100f + slop - 1)
    assertEquals(true, parent.asked.last())
    touch(parent, MotionEvent.ACTION_MOVE, 100f + slop + 20)
    assertEquals(false, parent.asked.last())
    touch(parent, MotionEvent.ACTION_UP, 100f + slop + 20)
    assertEquals(false, parent.asked.last())

    touch(parent, MotionEvent.ACTION_DOWN, 100f)
    touch(parent, MotionEvent.ACTION_CANCEL, 100f)
    // A new DOWN asks for true again, and CANCEL, like UP, hands the gesture back with false.
    assertEquals(listOf(true, false), parent.asked.takeLast(2))
  }

  @Test
  fun theSwipeRefreshLayoutKeepsAncestorsOutOfAGestureItClaimed() {
    val refresh = js.create<View>("AndroidSwipeRefreshLayout")
    assertTrue(refresh is CustomSwipeRefreshLayout)
    mount(refresh)
    val slop = ViewConfiguration.get(js.activity).scaledTouchSlop

    touch(parent, MotionEvent.ACTION_DOWN, 100f)
    touch(parent, MotionEvent.ACTION_MOVE, 100f + slop / 2)
    // At half the slop the layout has not claimed the drag, so no request for true has been made
    // at all.
    assertTrue(parent.asked.none { it })
    touch(parent, MotionEvent.ACTION_MOVE, 100f + slop * 4)
    assertEquals(true, parent.asked.last())
  }
}
