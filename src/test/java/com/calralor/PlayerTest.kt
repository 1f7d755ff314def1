/*
 * Robolectric tests of the BrightcovePlayer view as React Native drives it: prop order and video
 * loading from the local catalog, events sent to JavaScript, muting, full screen, live thumbnails,
 * the share button, child order and teardown. JsSide creates the views through the app's view
 * manager, and the player's own events are recorded on its event emitter. Waits combine
 * eventually, for work on other threads, with idleFor, for time on the main loop.
 */
package com.calralor

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.calralor.brightcoveplayer.BrightcovePlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import playbackserver.PlaybackServer

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
  private lateinit var server: PlaybackServer
  private lateinit var js: JsSide

  @Before
  fun start() {
    server = startPlaybackServer()
    js = startWithTrackingContext(mapOf("videoProgram" to "News"))
  }

  @After
  fun stop() = server.stop()

  /**
   * The account props, merged into the props of the tests that load a video.
   */
  private val account = mapOf("accountId" to "1234567890001", "policyKey" to "key")

  /** A player made by the app's manager, mounted in the app's root view and laid out, with [props] set. */
  private fun player(props: Map<String, Any?> = emptyMap()): BrightcovePlayer {
    val player = js.create<BrightcovePlayer>("BrightcovePlayer", props)
    js.mount(player, 1080, 608)
    return player
  }

  /** A player whose video [id] has come from the catalog. */
  private fun playerWith(id: String, props: Map<String, Any?> = emptyMap()): BrightcovePlayer {
    // Recording starts before the videoId is set, so the didSetVideo event cannot be missed.
    val player = player()
    val set = player.record("didSetVideo")
    // Later maps override earlier ones, so videoId is always the id given here.
    js.update(player, account + props + ("videoId" to id))
    assertTrue(eventually { set.isNotEmpty() })
    return player
  }

  /** Records the player's own events of [types]. */

  @Test
  fun propsInAnyOrderLoadTheVideoOnce() {
    // Two orders, videoId first and videoId in the middle. Each must load the video once and must
    // not play it without autoPlay.
    for (order in listOf(listOf("videoId", "policyKey", "accountId"), listOf("accountId", "videoId", "policyKey"))) {
      val player = js.create<BrightcovePlayer>("BrightcovePlayer")
      val set = player.record("didSetVideo")
      val props = account + ("videoId" to "6001")
      order.forEach { js.update(player, mapOf(it to props[it])) }
      assertTrue(eventually { set.isNotEmpty() })
      // Another half second would show a second didSetVideo if a later prop reloaded the video.
      idleFor(500)
      assertEquals(1, set.size)
      assertEquals("6001", (set[0].properties["video"] as com.brightcove.player.model.Video).id)
      assertFalse(player.playerView.isPlaying)
    }
  }

  @Test
  fun anotherVideoIdReplacesTheVideoAndAnUnknownOneAddsNothing() {
    val player = playerWith("6001")
    val set = player.record("didSetVideo")
    js.update(player, mapOf("videoId" to "6002"))
    // A new id replaces the video with exactly one new didSetVideo, for 6002.
    assertTrue(eventually { set.size == 1 })
    assertEquals("6002", (set[0].properties["video"] as com.brightcove.player.model.Video).id)

    js.update(player, mapOf("videoId" to "missing"))
    // An unknown id makes the catalog log an error and sets no video.
    assertTrue(eventually { logged("Catalog").isNotEmpty() })
    assertEquals(1, set.size)
    // The player still works afterwards: a known id with autoPlay starts playing.
    js.update(player, mapOf("videoId" to "6001", "autoPlay" to true))
    assertTrue(eventually { player.playerView.isPlaying })
  }

  @Test
  fun javascriptHearsPlayPauseAndTheEndOnce() {
    val player = playerWith("6002", mapOf("autoPlay" to true))
    assertTrue(player.playerView.isPlaying)
    js.update(player, mapOf("played" to false))
    js.update(player, mapOf("played" to true))
    // Nine seconds lets video 6002 play to its end.
    idleFor(9000)
    // The pause and resume give one onPaused and one onPlayed, and the end gives a single
    // onFinished.
    assertEquals(listOf("onPlayed", "onPaused", "onPlayed", "onFinished"), js.eventNames())
    // The finish event carries the video id.
    assertEquals(mapOf("videoId" to "6002"), js.events.last().data)
    // Every event is tagged with the player's view id.
    assertTrue(js.events.all { it.tag == player.id })
  }

  @Test
  fun mutedSetsTheVolumeToZeroWhenTheVideoIsSet() {
    val player = js.create<BrightcovePlayer>("BrightcovePlayer")
    val volume = player.record("setVolume")
    js.update(player, account + mapOf("muted" to true, "videoId" to "6001"))
    assertTrue(eventually { volume.isNotEmpty() })
    // Muted gives a volume of 0 once the video is set.
    assertEquals(0f, volume.single().properties["volume"])
  }

  @Test
  fun fullscreenMovesThePlayerIntoItsActivityAndBack() {
    val player = playerWith("6001")
    // The custom full-screen button starts FullscreenVideoActivity. Robolectric records the intent
    // without starting it, so the test builds the activity from that intent.
    player.findViewById<View>(R.id.fullscreen_custom)!!.performClick()

    val intent = shadowOf(js.activity.application).nextStartedActivity
    assertEquals(FullscreenVideoActivity::class.java.name, intent.component!!.className)
    val fullscreen = Robolectric.buildActivity(FullscreenVideoActivity::class.java, intent).setup()
    idleMain()
    // The player's container now sits in the full-screen activity's root FrameLayout, inside its
    // content view.
    assertSame(fullscreen.get().findViewById<View>(android.R.id.content), player.containerView.parent.parent)
    assertEquals(JsEvent(player.id, "topChange", mapOf("fullscreen" to true)), js.events.last())

    val controlBar = player.playerView.brightcoveMediaController.brightcoveControlBar
    // The control bar is hidden so the test can check that leaving full screen shows it again.
    controlBar.visibility = View.GONE
    // Back goes through the controller, which finishes the activity and returns the container to
    // the player.
    fullscreen.get().onBackPressed()
    idleMain()
    assertTrue(fullscreen.get().isFinishing)
    assertSame(player, player.containerView.parent)
    assertEquals(JsEvent(player.id, "topChange", mapOf("fullscreen" to false)), js.events.last())
    assertEquals(View.VISIBLE, controlBar.visibility)
  }

  private val controls = listOf(R.id.current_time, R.id.end_time, R.id.play, R.id.full_screen, R.id.fullscreen_custom,
      R.id.seek_bar, R.id.live, R.id.live_custom, R.id.share)

  @Test
  fun liveThumbnailHidesEveryControlAndTagsTheDestinationOnce() {
    val player = playerWith("6001", mapOf("liveThumbnail" to true))
    repeat(2) {
      // Laid out twice, at heights 600 and 601, so a second layout pass is checked as well.
      js.layout(player, 1080, 600 + it)
      controls.forEach { assertEquals(View.GONE, player.findViewById<View>(it)!!.visibility) }
    }
    assertEquals("bcsdk://com.calralor-minilive", player.playerView.analytics.destination)
  }

  @Test
  fun shareShowsWhenAskedBeforeLayoutAndItsTapReachesJavascript() {
    // showShareButton is set at creation, before any layout.
    val player = player(mapOf("showShareButton" to true))
    val share = player.findViewById<View>(R.id.share)!!
    assertEquals(View.VISIBLE, share.visibility)
    // A down touch alone sends nothing; the up that completes the tap sends onShare.
    share.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
    assertTrue(js.events.toString(), js.events.isEmpty())
    share.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
    assertEquals(listOf("onShare"), js.eventNames())
  }

  @Test
  fun reactChildrenKeepTheirOrder() {
    val player = js.create<BrightcovePlayer>("BrightcovePlayer")
    val manager = js.manager("BrightcovePlayer") as com.calralor.modules.BrightcovePlayerManager
    val (a, b, c) = List(3) { TextView(js.activity) }
    // Inserting c at 1 and then b at 1 pushes c to index 2, which gives a, b, c.
    manager.addView(player, a, 0)
    manager.addView(player, c, 1)
    manager.addView(player, b, 1)
    assertEquals(listOf(a, b, c), List(manager.getChildCount(player)) { manager.getChildAt(player, it) })
    // Removing index 0 also detaches a from the player.
    manager.removeViewAt(player, 0)
    assertEquals(listOf(b, c), List(manager.getChildCount(player)) { manager.getChildAt(player, it) })
    assertEquals(null, a.parent)
  }

  @Test
  fun droppingThePlayerDestroysItAndIgnoresALateVideo() {
    val player = playerWith("6001", mapOf("autoPlay" to true))
    // Dropping a playing player pauses it, and onPaused is the last event sent.
    js.drop(player)
    assertFalse(player.playerView.isPlaying)
    assertEquals("onPaused", js.eventNames().last())

    // A second player is dropped right after its videoId is set, before the catalog answers.
    val late = js.create<BrightcovePlayer>("BrightcovePlayer")
    val set = late.record("didSetVideo")
    js.update(late, account + ("videoId" to "6002"))
    js.drop(late)
    // The real sleep lets the request thread finish, then the main loop runs so any late result
    // would arrive; none does.
    Thread.sleep(500)
    idleFor(1000)
    assertTrue(set.isEmpty())
  }
}
