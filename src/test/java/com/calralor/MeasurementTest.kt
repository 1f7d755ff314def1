/*
 * Robolectric tests of playback measurement: the calls the player makes into AppSdk, and the Moat
 * trackers attached to IMA ads managers, read back from the logs tagged AppSdk and Moat. Each test
 * starts the local playback server and a tracking context whose program name holds quotes and a
 * backslash, so the JSON escaping of metadata is checked along the way. The later tests build the
 * Plugin and a tracker directly and feed them hand-made events.
 */
package com.calralor

import android.view.View
import com.brightcove.player.event.Event
import com.brightcove.player.model.Source
import com.calralor.brightcoveplayer.BrightcovePlayer
import com.calralor.tracking.MoatManager
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.torvetia.app.sdk.AppSdk
import com.torvetia.appsdk.brcplugin.Plugin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import playbackserver.PlaybackServer

@RunWith(RobolectricTestRunner::class)
class MeasurementTest {
  private lateinit var server: PlaybackServer
  private lateinit var js: JsSide

  @Before
  fun start() {
    server = startPlaybackServer()
    // The quoted, backslashed program name is expected back unchanged once the logged JSON is
    // parsed.
    js = startWithTrackingContext(mapOf("videoProgram" to "Morning \"News\" \\ Sydney"))
  }

  @After
  fun stop() = server.stop()

  private fun player(props: Map<String, Any?>): BrightcovePlayer {
    // The account props are added after the test's own, and Kotlin's map plus keeps the right-hand
    // value, so a test cannot override them.
    val player = js.create<BrightcovePlayer>("BrightcovePlayer", props + mapOf("accountId" to "1234567890001", "policyKey" to "key"))
    js.mount(player, 1080, 608)
    // Waits for the first event sent to JavaScript, so each test begins with the player already
    // reporting.
    assertTrue(eventually { js.events.isNotEmpty() })
    return player
  }

  /** The Nielsen calls, without the AppSdk's start and the app's foreground calls. */
  private fun nielsen() = logged("AppSdk").filterNot { it.startsWith("AppSdk ") || it.startsWith("appIn") }

  @Test
  fun aVideoWithoutAdsIsMeteredFromPlayToEnd() {
    val player = player(mapOf("videoId" to "6001", "autoPlay" to true))
    // Plays three seconds, pauses and resumes, then runs 12 more seconds, past the 12-second
    // length the metadata reports.
    idleFor(3000)
    js.update(player, mapOf("played" to false))
    js.update(player, mapOf("played" to true))
    idleFor(12000)

    val calls = nielsen()
    // The play call comes first, carrying the channel data; the content metadata follows it.
    assertEquals("play {\"channelName\":\"Acme\"}", calls[0])
    val metadata = calls[1]
    assertTrue(metadata, metadata.contains("\"title\":\"Harbour \\\"Bridge\\\" at dawn\""))
    // Parsing the JSON undoes the escaping, so the values compare as plain strings.
    val content = JSONObject(metadata.removePrefix("loadMetadata "))
    assertEquals(mapOf("type" to "content", "assetid" to "6001", "program" to "Morning \"News\" \\ Sydney", "hasAds" to "1",
        "length" to "12", "title" to "Harbour \"Bridge\" at dawn"),
        listOf("type", "assetid", "program", "hasAds", "length", "title").associateWith { content.getString(it) })

    // Each playhead is the whole number after the first space.
    val playheads = calls.filter { it.startsWith("setPlayheadPosition") }.map { it.substringAfter(' ').toLong() }
    assertTrue(playheads.size >= 5)
    // A list equal to its own sorted, de-duplicated form rises strictly, so positions never repeat
    // or go back.
    assertEquals(playheads.sorted().distinct(), playheads)
    assertEquals(1, calls.count { it == "stop" })
    // The single stop, from the pause, falls between the first and last playhead reports.
    assertTrue(calls.indexOf("stop") in calls.indexOfFirst { it.startsWith("setPlayhead") }..calls.indexOfLast { it.startsWith("setPlayhead") })
    assertEquals("end", calls.last())
  }

  @Test
  fun skipTrackingLeavesTheVideoUnmetered() {
    // With skipTracking nothing is logged beyond the SDK start and foreground lines that nielsen()
    // filters out.
    player(mapOf("videoId" to "6001", "autoPlay" to true, "skipTracking" to true))
    idleFor(2000)
    assertEquals(emptyList<String>(), nielsen())
  }

  @Test
  fun progressOnANewSourceBeforeItsDurationIsKnownDoesNotEndTheVideo() {
    val player = player(mapOf("videoId" to "6001", "autoPlay" to true))
    idleFor(2000)
    // A new source is emitted by hand before its duration is known. Playhead reports must go on
    // without an end call.
    player.playerView.eventEmitter.emit("didSetSource", mapOf("source" to Source("http://localhost/videos/6001-hd.m3u8")))
    idleFor(1000)
    assertTrue(nielsen().last().startsWith("setPlayheadPosition"))
    assertFalse(nielsen().contains("end"))
  }

  @Test
  fun aPrerollsStartLoadsAdMetadataWithTheAdsId() {
    player(mapOf("csaiBaseUrl" to "http://localhost/ads/preroll.xml", "videoId" to "6002", "autoPlay" to true))
    // The preroll's id, read from the onAdEntered event sent to JavaScript.
    val adId = (js.events.single { it.name == "onAdEntered" }.data["ad"] as Map<*, *>)["id"]
    // The ad's metadata holds exactly type preroll and that id as assetid.
    assertTrue(nielsen().contains("loadMetadata {\"type\":\"preroll\",\"assetid\":\"$adId\"}"))
    letTheAdEnd()
  }

  @Test
  fun afterAFailedSdkStartAnAdsMetadataCarriesNoAssetId() {
    val player = player(mapOf("videoId" to "6001", "autoPlay" to true))
    // settings without an appid: the SDK is not valid, so its version stays unknown
    val plugin = Plugin(player.playerView.eventEmitter, js.activity, player.playerView, AppSdk(js.activity, JSONObject(), null), player)
    // A linear adStarted event with an ad id, shaped as the player emits it.
    val adStarted = Event("adStarted").apply { properties["type"] = "linear"; properties["adId"] = "ad-1" }
    // Although the event has an adId, the metadata leaves assetid out.
    assertFalse(plugin.getMetaData(adStarted).containsKey("assetid"))
  }

  /**
   * Only the IMAVideoTracker lines, with that prefix removed, so each entry starts with the
   * tracker call.
   */
  private fun moat() = logged("Moat").filter { it.startsWith("IMAVideoTracker ") }.map { it.removePrefix("IMAVideoTracker ") }

  @Test
  fun eachLoadedAdOfEachAdsManagerGetsAMoatTracker() {
    val player = player(mapOf("csaiBaseUrl" to "http://localhost/ads/preroll.xml", "videoId" to "6001", "autoPlay" to true))
    js.update(player, mapOf("played" to false))
    js.update(player, mapOf("played" to true))
    idleFor(5500)
    val first = (js.events.first { it.name == "onAdEntered" }.data["ad"] as Map<*, *>)["id"]
    val started = moat().filter { it.startsWith("startTracking") }
    assertEquals(1, started.size)
    // The start line names the ad id as level3 and puts a dash for the wrapper ids when the ad has
    // none.
    assertTrue(started[0], started[0].contains("level3=$first,") && started[0].contains("zMoatAdWrapperIDs=-,"))
    // Dispatched events follow the ad: start, then the pause and resume from the played toggle,
    // then the quartiles and complete.
    assertEquals(listOf("AD_EVT_START", "AD_EVT_PAUSED", "AD_EVT_PLAYING", "AD_EVT_FIRST_QUARTILE", "AD_EVT_MID_POINT",
        "AD_EVT_THIRD_QUARTILE", "AD_EVT_COMPLETE"),
        moat().filter { it.startsWith("dispatchEvent") }.map { it.substringAfter(' ') })

    // A new videoId brings a new ads manager, which gets a second tracker.
    js.update(player, mapOf("videoId" to "6002"))
    assertTrue(eventually { moat().count { it.startsWith("startTracking") } == 2 })
    letTheAdEnd()
  }

  /**
   * An ad that is also its own pod info. Members not overridden get default answers through
   * fake().
   */
  private class TestAd(private val id: String, private val wrappers: Array<String>) : Ad by fake(), AdPodInfo by fake() {
    override fun getAdId() = id
    override fun getAdWrapperIds() = wrappers
    override fun getAdWrapperSystems() = emptyArray<String>()
    override fun getAdPodInfo(): AdPodInfo = this
    override fun getAdPosition() = 1
    override fun getTitle() = "Ad $id"
    override fun getDuration() = 15.0
  }

  /**
   * A minimal AdEvent carrying only a type and an ad.
   */
  private fun event(type: AdEvent.AdEventType, ad: Ad) = object : AdEvent {
    override fun getAd() = ad
    override fun getType() = type
    override fun getAdData(): Map<String, String>? = null
  }

  @Test
  fun moatTrackersJoinWrapperIdsAndAreDroppedOnTheFinalEvents() {
    val listeners = mutableListOf<AdEvent.AdEventListener>()
    // The fake ads manager keeps every listener passed to addAdEventListener, so the tracker's
    // listener can be driven directly.
    val adsManager = fake<AdsManager> { m, args -> if (m.name == "addAdEventListener") listeners += args[0] as AdEvent.AdEventListener }
    // A plain View serves as the ad's view.
    MoatManager.createTracker().onNewAdsManager(adsManager, View(js.activity))
    val tracker = listeners.single()
    val ad = TestAd("ad-7", arrayOf("w1", "w2"))

    // The order matters: LOADED starts tracking, RESUMED dispatches PLAYING and ALL_ADS_COMPLETED
    // drops the tracker, so the later STARTED finds none.
    tracker.onAdEvent(event(AdEvent.AdEventType.LOADED, ad))
    tracker.onAdEvent(event(AdEvent.AdEventType.RESUMED, ad))
    tracker.onAdEvent(event(AdEvent.AdEventType.ALL_ADS_COMPLETED, ad))
    tracker.onAdEvent(event(AdEvent.AdEventType.STARTED, ad))

    val started = moat().single { it.startsWith("startTracking") }
    // Wrapper ids w1 and w2 are joined with [MOAT] between them.
    assertTrue(started, started.contains("zMoatAdWrapperIDs=w1[MOAT]w2,") && started.contains("level3=ad-7,"))
    assertEquals(listOf("dispatchEvent AD_EVT_PLAYING"), moat().filter { it.startsWith("dispatchEvent") })
    // The late event is logged as having no tracker, keyed by the ad id and pod position 1.
    assertTrue(logged("Moat").contains("IMATrackerManager No tracker for ad ad-7@1"))
  }
}
