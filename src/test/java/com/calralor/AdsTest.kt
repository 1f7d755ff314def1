/*
 * Robolectric tests of the app's ads: an AdView banner driven through React props, and prerolls on
 * the Brightcove player with their overlay, events and pause handling. Each test starts a local
 * playback server and MainActivity, then drives views through JsSide as JavaScript would, setting
 * props and reading the events sent back. Ad loads are read from the log tagged AppNexus, and
 * player events are recorded on the player's event emitter.
 */
package com.calralor

import android.view.View
import android.widget.FrameLayout
import com.brightcove.player.event.Event
import com.brightcove.player.event.EventListener
import com.calralor.brightcoveplayer.AdContainer
import com.calralor.brightcoveplayer.BrightcovePlayer
import com.calralor.views.AdView
import com.google.ads.interactivemedia.v3.api.AdsRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import playbackserver.PlaybackServer

@RunWith(RobolectricTestRunner::class)
class AdsTest {
  private lateinit var server: PlaybackServer
  private lateinit var controller: ActivityController<MainActivity>
  private lateinit var js: JsSide

  @Before
  fun start() {
    // Started first, so its base URL is already in the catalog setting before any player is
    // created.
    server = startPlaybackServer()
    controller = launchMainActivity()
    // An empty tracking context is set before each test, as the app's JavaScript does before
    // showing views.
    js = startWithTrackingContext(mapOf(), controller)
  }

  @After
  fun stop() = server.stop()

  /**
   * Only the load requests count; any other line logged under that tag is ignored.
   */
  private fun loads() = logged("AppNexus").filter { it.startsWith("load ") }

  /**
   * Wraps the view in a FrameLayout so it has a parent. It mounts the wrapper in the root view at
   * the given size, lays the view out to the same size, and returns the wrapper.
   */
  private fun mounted(view: View, width: Int, height: Int): View {
    val parent = FrameLayout(js.activity)
    parent.addView(view)
    js.mount(parent, width, height)
    js.layout(view, width, height)
    return parent
  }

  @Test
  @Config(qualifiers = "xhdpi")
  fun theBannerLoadsOnceConfiguredAndIsCentred() {
    // A width alone is not enough: the next assertion expects no load until the height arrives in
    // a later update.
    val ad = js.create<AdView>("Ad", mapOf("inventoryCode" to "news_home", "memberId" to 9325, "width" to 320))
    assertTrue(loads().isEmpty())
    js.update(ad, mapOf("height" to 50))
    // One load, carrying the memberId, the inventory code and the single 320x50 size built from
    // the width and height props.
    assertEquals(listOf("load member 9325 code news_home sizes [320x50]"), loads())
    mounted(ad, 720, 200)

    // Toggling render off and on again must not add a second inner ad view. It stays a direct
    // child, and the child count stays one.
    js.update(ad, mapOf("render" to true))
    js.update(ad, mapOf("render" to false))
    js.update(ad, mapOf("render" to true))
    assertSame(ad, ad.adView.parent)
    assertEquals(1, ad.childCount)
    // One frame lets the pending layout pass run before positions are read.
    idleMain()
    // 320x50 dp at density 2 is 640x100 px, centred in 720x200
    assertEquals(listOf(40, 50, 680, 150), ad.adView.run { listOf(left, top, right, bottom) })

    // Dropping the view empties the inner ad view.
    js.drop(ad)
    assertEquals(0, ad.adView.childCount)
  }

  @Test
  fun interstitialsAskForBothSizesAndA15x1CreativeFillsTheParent() {
    // The secondary size follows the primary one in the load request, as the check on the last
    // load shows.
    val ad = js.create<AdView>("Ad", mapOf("inventoryCode" to "news_INTERSTITIAL", "memberId" to 9325,
        "width" to 15, "height" to 1, "secondaryWidth" to 300, "secondaryHeight" to 250, "render" to true))
    assertTrue(loads().last().endsWith("sizes [15x1, 300x250]"))
    mounted(ad, 720, 1280)
    // The AdView is laid out at the creative's 300x250, yet after a frame it is expected to fill
    // the parent's 720x1280.
    js.layout(ad, 300, 250)
    idleMain()
    assertEquals(720, ad.width)
    assertEquals(1280, ad.height)
  }

  @Test
  fun withoutAnActivityThereIsNoBanner() {
    // With the host destroyed the context has no current activity, so creating the view gives no
    // inner ad view and requests nothing.
    js.context.onHostDestroy()
    val ad = js.create<AdView>("Ad", mapOf("inventoryCode" to "news_home", "memberId" to 9325, "width" to 320,
        "height" to 50, "render" to true))
    assertNull(ad.adView)
    assertTrue(loads().isEmpty())
    js.drop(ad)
  }

  /**
   * The four ad events the player sends to JavaScript, in the order a single preroll produces
   * them.
   */
  private val adEvents = listOf("onAdSequenceEntered", "onAdEntered", "onAdExited", "onAdSequenceExited")

  private fun player(props: Map<String, Any?>): BrightcovePlayer {
    // Creates the player with the account props, mounts it at 1080x608, then applies the test's
    // props in a separate update.
    val player = js.create<BrightcovePlayer>("BrightcovePlayer", mapOf("accountId" to "1234567890001", "policyKey" to "key"))
    js.mount(player, 1080, 608)
    js.update(player, props)
    return player
  }


  /**
   * Finds the AdContainer among the direct children of the player's container view. It gives null
   * when there is none, and also when there is more than one.
   */
  private fun BrightcovePlayer.overlay() = (containerView as FrameLayout).let { c ->
    (0 until c.childCount).map { c.getChildAt(it) }.filterIsInstance<AdContainer>().singleOrNull()
  }

  @Test
  fun thePrerollPlaysWithItsEventsAndOverlay() {
    // Collects adsRequestForVideo events so the ad tag URL handed to IMA can be checked.
    val requests = mutableListOf<Event>()
    val player = js.create<BrightcovePlayer>("BrightcovePlayer")
    player.playerView.eventEmitter.on("adsRequestForVideo", EventListener { requests += it })
    // This test skips the layout pass, adds the player straight to the root view, and sets every
    // prop in one update.
    js.activity.reactDelegate!!.reactRootView!!.addView(player)
    js.update(player, mapOf("csaiBaseUrl" to "http://localhost/ads/preroll.xml", "accountId" to "1234567890001",
        "policyKey" to "key", "videoId" to "6001", "autoPlay" to true))
    // The first event sent to JavaScript marks the start of the ad break.
    assertTrue(eventually { js.events.isNotEmpty() })
    @Suppress("UNCHECKED_CAST")
    assertEquals("http://localhost/ads/preroll.xml", (requests.single().properties["adsRequests"] as List<AdsRequest>).single().adTagUrl)
    assertEquals(View.VISIBLE, player.overlay()!!.visibility)
    // During the ad the overlay is shown and the content's render view is invisible.
    assertEquals(View.INVISIBLE, (player.playerView.renderView as View).visibility)
    // 5.5 s covers the 5-second preroll, whose duration is checked below as 5.0, plus a margin,
    // run a frame at a time.
    idleFor(5500)
    assertEquals(View.GONE, player.overlay()!!.visibility)
    assertEquals(View.VISIBLE, (player.playerView.renderView as View).visibility)
    // Filtering keeps only the ad events, so play events mixed in with them do not upset the order
    // check.
    assertEquals(adEvents, js.eventNames().filter { it in adEvents })
    val entered = js.events.single { it.name == "onAdEntered" }.data["ad"] as Map<*, *>
    assertEquals("5.0", entered["duration"].toString())
    assertTrue((entered["id"] as String).startsWith("preroll-"))
    // Content playback goes on after the break because autoPlay was set.
    assertTrue(player.playerView.isPlaying)
  }

  @Test
  fun adsPauseAndResumeWithPlayedAndTheActivity() {
    val player = player(mapOf("csaiBaseUrl" to "http://localhost/ads/preroll.xml", "videoId" to "6001", "autoPlay" to true))
    // Recording starts before any toggling, so every pause and resume is seen.
    val seen = player.record("adPaused", "adResumed")
    assertTrue(eventually { js.events.isNotEmpty() })
    // Toggling played, then pausing and resuming the activity, each pause and resume the ad, which
    // gives two pairs in order.
    js.update(player, mapOf("played" to false))
    js.update(player, mapOf("played" to true))
    controller.pause()
    controller.resume()
    assertEquals(listOf("adPaused", "adResumed", "adPaused", "adResumed"), seen.map { it.type })
    letTheAdEnd()
  }

  @Test
  fun withoutACsaiBaseUrlNoAdsAreAsked() {
    // Without csaiBaseUrl, playback starts directly with no ad request and no ad events.
    val player = player(mapOf("videoId" to "6001", "autoPlay" to true))
    val requests = player.record("adsRequestForVideo")
    assertTrue(eventually { player.playerView.isPlaying })
    assertTrue(requests.isEmpty())
    assertTrue(js.eventNames().none { it in adEvents })
  }

  @Test
  fun skipAdsRemovesTheOverlayAndLeavesTheAdsManagerAlone() {
    val player = player(mapOf("skipAds" to true, "csaiBaseUrl" to "http://localhost/ads/preroll.xml", "videoId" to "6001"))
    // With skipAds the player has no AdContainer at all.
    assertNull(player.overlay())
    val seen = player.record("adsManagerLoaded", "adPaused")
    // The ads manager still loads; the wait ends on its first recorded event.
    assertTrue(eventually { seen.isNotEmpty() })
    js.update(player, mapOf("played" to true))
    // The break is entered and its first ad reported, but it is not exited at this point.
    assertEquals(listOf("onAdSequenceEntered", "onAdEntered"), js.eventNames().filter { it in adEvents })
    js.update(player, mapOf("played" to false))
    // Neither the played=false toggle nor the activity pause reaches the ads manager, since no
    // adPaused is recorded.
    controller.pause()
    assertEquals(listOf("adsManagerLoaded"), seen.map { it.type })
    letTheAdEnd()
  }
}
