/*
 * Prints the app's start with React Native's JavaScript side driven by hand, one step at a time.
 * Each step calls modules or creates, mounts and updates views through JsSide, and then calls
 * show(). show() prints whatever has built up since the previous call: callback answers, new log
 * lines under the chosen tags, and new events sent to JavaScript. The counters logsShown and
 * eventsShown hold that position, so nothing is printed twice. The local playback server is
 * started first and stopped in finally, which happens even if a step throws.
 */
package com.calralor

import android.content.pm.ActivityInfo
import android.view.MotionEvent
import android.view.View
import com.calralor.brightcoveplayer.BrightcovePlayer
import com.calralor.modules.EnvironmentManager
import com.calralor.modules.ReviewManager
import com.calralor.modules.TrackingManager
import com.calralor.views.AdView
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The app's start, with React Native's JavaScript side played by hand: run by the README's start
 * command (`-Dtest=StartExample`), not by the plain test run. It prints the start, what the
 * modules answer, what the stand-in SDKs are given (their logs) and every event the views send to
 * JavaScript.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  /**
   * Only logs under these tags are printed; others are still counted as shown, so they are skipped
   * for good.
   */
  private val shownTags = setOf("AppSdk", "Moat", "Dotmetrics", "AppNexus", "Catalog", "NewsBrightcovePlayer", "TRACKING")
  /**
   * Indexes into ShadowLog's list and into js.events up to which show() has already printed.
   */
  private var logsShown = 0
  private var eventsShown = 0
  /**
   * Callback answers gathered by print(), flushed and cleared at the next show().
   */
  private val answers = mutableListOf<String>()

  private fun show(step: String, js: JsSide? = null) {
    println("== $step")
    answers.forEach { println("   $it") }
    answers.clear()
    val logs = ShadowLog.getLogs()
    logs.drop(logsShown).filter { it.tag in shownTags }.forEach { println("   log ${it.tag}: ${it.msg}") }
    logsShown = logs.size
    js?.events?.drop(eventsShown)?.forEach { println("   to JavaScript: ${it.name} ${it.data}") }
    eventsShown = js?.events?.size ?: 0
  }

  /**
   * Each callback appends one line such as "ReviewManager.requestReview(3) -> [args]" when the
   * module answers.
   */
  private fun print(what: String) = Callback { args -> answers += "$what -> ${args.toList()}" }

  @Test
  fun start() {
    val server = startPlaybackServer()
    try {
      val activity = launchMainActivity().get()
      // Anything but portrait is printed as "user", the value the tablet test expects.
      val orientation = if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) "portrait" else "user"
      val js = JsSide(activity)
      show("MainActivity started (orientation $orientation), React context ${js.appContext}")

      val tracking = js.module<TrackingManager>("TrackingManager")
      tracking.setContext(JavaOnlyMap.of("assetid", "app-home"),
          JavaOnlyMap.of("nielsen", JavaOnlyMap.of("assetid", "home", "videoProgram", "Morning News")))
      tracking.trackEvent("view", JavaOnlyMap())
      // The second "view" event carries isOnResume true, so both forms reach the tracking SDKs'
      // logs.
      tracking.trackEvent("view", JavaOnlyMap.of("isOnResume", true))
      tracking.getOptOutUrl(print("TrackingManager.getOptOutUrl"))
      show("TrackingManager: setContext, trackEvent view, getOptOutUrl")

      answers += "EnvironmentManager constants -> ${js.module<EnvironmentManager>("EnvironmentManager").constants}"
      val review = js.module<ReviewManager>("ReviewManager")
      review.requestReview(3, print("ReviewManager.requestReview(3)"))
      review.requestReview(12, print("ReviewManager.requestReview(12)"))
      show("EnvironmentManager and ReviewManager")

      val ad = js.create<AdView>("Ad", mapOf("inventoryCode" to "news_home_banner", "memberId" to 9325,
          "width" to 320, "height" to 50, "render" to true))
      js.mount(ad, 1080, 150)
      // Runs tasks posted to the main looper, such as the banner's load result, before its
      // creative size is read.
      idleMain()
      // The parent check shows whether the banner view was attached inside the Ad view.
      show("Ad view: banner ${ad.adView.creativeWidth}x${ad.adView.creativeHeight} attached=${ad.adView.parent === ad}", js)

      val player = js.create<BrightcovePlayer>("BrightcovePlayer", mapOf("csaiBaseUrl" to "http://localhost/ads/preroll.xml",
          "videoId" to "6001", "policyKey" to "example-policy-key", "accountId" to "1234567890001", "autoPlay" to true, "showShareButton" to true))
      js.mount(player, 1080, 608)
      // Waits until playback starts or the player has sent any event to JavaScript.
      eventually { player.playerView.isPlaying || js.events.isNotEmpty() }
      show("BrightcovePlayer: video 6001 asked for, autoPlay", js)
      idleFor(6000)
      show("BrightcovePlayer: the preroll played", js)
      idleFor(13000)
      show("BrightcovePlayer: the video played to its end", js)

      // Robolectric records the started activity instead of launching it. The recorded intent is
      // taken from nextStartedActivity and built into a FullscreenVideoActivity by hand.
      player.findViewById<View>(R.id.fullscreen_custom)!!.performClick()
      val fullscreen = Robolectric.buildActivity(FullscreenVideoActivity::class.java,
          shadowOf(activity.application).nextStartedActivity).setup().get()
      idleMain()
      // The class of the container's parent shows where the player view was moved for full screen,
      // and after back, where it returned.
      show("BrightcovePlayer: full screen (player in ${player.containerView.parent.javaClass.simpleName})", js)
      fullscreen.onBackPressed()
      idleMain()
      show("BrightcovePlayer: back from full screen (player in ${player.containerView.parent.javaClass.simpleName})", js)

      // A null csaiBaseUrl clears the ad URL, so video 6002 is asked for without a preroll.
      js.update(player, mapOf("videoId" to "6002", "csaiBaseUrl" to null, "muted" to true))
      eventually { player.playerView.isPlaying }
      val share = player.findViewById<View>(R.id.share)!!
      // Only an UP is sent to the share button, with no DOWN before it.
      share.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
      js.update(player, mapOf("played" to false))
      show("BrightcovePlayer: video 6002 without ads, muted, Share tapped, paused", js)
      js.drop(player)
      js.drop(ad)

      val scroll = js.create<View>("AndroidHorizontalScrollView", mapOf("scrollEnabled" to true, "pagingEnabled" to true))
      val refresh = js.create<View>("AndroidSwipeRefreshLayout", mapOf("enabled" to true, "refreshing" to false))
      show("AndroidHorizontalScrollView -> ${scroll.javaClass.simpleName}, AndroidSwipeRefreshLayout -> ${refresh.javaClass.simpleName}")
    } finally {
      server.stop()
    }
  }
}
