/*
 * Robolectric tests of the app's native modules as JavaScript reaches them: EnvironmentManager's
 * constants, ReviewManager's prompt rules kept in shared preferences, and TrackingManager's
 * metadata calls. Each test launches MainActivity and looks up modules by name through JsSide. The
 * review tests move the stored prompt time back by hand to check the day limit.
 */
package com.calralor

import android.content.pm.PackageInfo
import android.provider.Settings
import com.calralor.modules.EnvironmentManager
import com.calralor.modules.ReviewManager
import com.calralor.modules.TrackingManager
import com.calralor.tracking.NielsenManager
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyMap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ModulesTest {
  /**
   * Each call launches a new activity and builds a new JsSide, so tests call it once and keep the
   * result.
   */
  private fun js() = JsSide(launchMainActivity().get())

  @Test
  fun environmentConstants() {
    // Set before the module is looked up, so deviceId reads this value.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
    val constants = js().module<EnvironmentManager>("EnvironmentManager").constants!!
    assertEquals("release", constants["environment"])
    assertEquals("2.40.5", constants["versionNumber"])
    assertEquals("204", constants["buildNumber"])
    // Only the start of the user agent is checked.
    assertTrue((constants["userAgent"] as String).startsWith("9News/2.40.5 Android/"))
    assertEquals("mobile", constants["form"])
    assertEquals("a1b2c3", constants["deviceId"])
    // Play services can't be reached here, so the lookup fails and the id stays empty.
    assertEquals("", constants["advertisingId"])
  }

  @Test
  fun anAdvertisingIdLookupThatFailsIsTriedAgainTenSecondsLater() {
    // with the Play Store but no Play services, the lookup fails with an IOException
    shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .installPackage(PackageInfo().apply { packageName = "com.android.vending" })
    launchMainActivity()
    // The first failure is logged under AAID.
    assertTrue(eventually { logged("AAID").contains("Google Play services not available") })
    // Ten seconds on the main loop brings the retry, and the check then waits for a second lookup
    // call.
    idleFor(10000)
    assertTrue(eventually { logged("AAID").count { it == "AdvertisingIdClient.getAdvertisingIdInfo()" } == 2 })
  }

  @Test
  @Config(qualifiers = "sw600dp")
  fun tabletForm() {
    assertEquals("tablet", js().module<EnvironmentManager>("EnvironmentManager").constants!!["form"])
  }

  /**
   * Counts prompts; requestReview calls this callback when it decides to prompt.
   */
  private var prompts = 0
  private val prompt = Callback { prompts++ }

  @Test
  fun reviewFromTheTenthLaunchUntilTheFirstPrompt() {
    val review = js().module<ReviewManager>("ReviewManager")
    // Launch counts 9 and 10 lie on either side of the threshold: 9 gives no prompt and 10 gives
    // one.
    review.requestReview(9, prompt)
    assertEquals(0, prompts)
    review.requestReview(10, prompt)
    assertEquals(1, prompts)
  }

  @Test
  fun reviewAgainOnly120DaysAfterThePrompt() {
    val review = js().module<ReviewManager>("ReviewManager")
    // Recording a prompt stores its time, so a later request is held back even at 50 launches.
    review.recordPrompt()
    review.requestReview(50, prompt)
    assertEquals(0, prompts)

    val day = 24L * 60 * 60 * 1000
    // The preferences file and key under which the prompt time is stored.
    val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("news-native_review_prefs", 0)
    // A prompt 119 days ago is still too recent; one 120 days ago lets the next request prompt.
    prefs.edit().putLong("last_prompt", System.currentTimeMillis() - 119 * day).commit()
    review.requestReview(50, prompt)
    assertEquals(0, prompts)
    prefs.edit().putLong("last_prompt", System.currentTimeMillis() - 120 * day).commit()
    review.requestReview(50, prompt)
    assertEquals(1, prompts)
  }

  @Test
  fun noReviewAfterDontShowAgain() {
    val review = js().module<ReviewManager>("ReviewManager")
    // dontShowAgain outweighs an old prompt time. Even with last_prompt set 1 ms after the epoch,
    // no prompt is made.
    review.dontShowAgain()
    review.requestReview(50, prompt)
    review.recordPrompt()
    RuntimeEnvironment.getApplication().getSharedPreferences("news-native_review_prefs", 0)
        .edit().putLong("last_prompt", 1L).commit()
    review.requestReview(50, prompt)
    assertEquals(0, prompts)
  }

  /**
   * Each logged loadMetadata line, parsed back into JSON.
   */
  private fun nielsenMetadata(): List<JSONObject> =
      logged("AppSdk").filter { it.startsWith("loadMetadata ") }.map { JSONObject(it.removePrefix("loadMetadata ")) }

  @Test
  fun viewsAreTrackedWithTheNielsenContext() {
    val tracking = js().module<TrackingManager>("TrackingManager")
    // An app context plus a page context whose nielsen map carries its own assetid.
    tracking.setContext(JavaOnlyMap.of("assetid", "app"), JavaOnlyMap.of("nielsen", JavaOnlyMap.of("assetid", "home")))
    // A plain view sends the page's metadata (assetid home, type static), a view with isOnResume
    // sends assetid foreground, and a click sends nothing.
    tracking.trackEvent("view", JavaOnlyMap())
    tracking.trackEvent("view", JavaOnlyMap.of("isOnResume", true))
    tracking.trackEvent("click", JavaOnlyMap())
    val sent = nielsenMetadata()
    assertEquals(listOf("home", "foreground"), sent.map { it.getString("assetid") })
    assertEquals("static", sent[0].getString("type"))
  }

  @Test
  fun withoutANielsenMapTheAppContextIsUsed() {
    val tracking = js().module<TrackingManager>("TrackingManager")
    // With no nielsen key, the app context's assetid is the one sent.
    tracking.setContext(JavaOnlyMap.of("assetid", "article-42"), JavaOnlyMap.of("other", "x"))
    tracking.trackEvent("view", JavaOnlyMap())
    assertEquals("article-42", nielsenMetadata().single().getString("assetid"))
  }

  @Test
  fun optOutUrlComesFromTheSdk() {
    var answer: Any? = null
    // The callback gets one argument, the URL, which is compared with the SDK's own.
    js().module<TrackingManager>("TrackingManager").getOptOutUrl(Callback { answer = it.single() })
    assertEquals(NielsenManager.getSdk().userOptOutURLString(), answer)
    assertFalse((answer as String).isEmpty())
  }
}
