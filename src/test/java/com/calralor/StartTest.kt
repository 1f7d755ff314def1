package com.calralor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.view.ViewGroup
import com.calralor.modules.AdManager
import com.calralor.modules.BrightcovePlayerManager
import com.calralor.modules.CustomScrollViewManager
import com.calralor.modules.CustomSwipeRefreshLayoutManager
import com.calralor.modules.EnvironmentManager
import com.calralor.modules.ModulesPackage
import com.calralor.modules.ReviewManager
import com.calralor.modules.TrackingManager
import com.calralor.shadows.ShadowSoLoader
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.google.firebase.FirebaseApp
import com.microsoft.codepush.react.CodePush
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

/** What a stand-in SDK was given: the messages it logged under [tag]. */
fun logged(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun mainActivityStartsWithTheAppsPackages() {
    val controller = launchMainActivity()
    val js = JsSide(controller.get())
    val packages = js.instanceManager.packages
    assertTrue(packages.any { it is CodePush })
    // single() fails if there is no ModulesPackage or more than one.
    val modules = packages.filterIsInstance<ModulesPackage>().single()
    // Lists are compared in order, so reordering modules or view managers in the package breaks
    // these checks.
    assertEquals(listOf(EnvironmentManager::class.java, ReviewManager::class.java, TrackingManager::class.java),
        modules.createNativeModules(js.appContext).map { it.javaClass })
    assertEquals(listOf(AdManager::class.java, BrightcovePlayerManager::class.java, CustomScrollViewManager::class.java,
        CustomSwipeRefreshLayoutManager::class.java), modules.createViewManagers(js.appContext).map { it.javaClass })

    val app = RuntimeEnvironment.getApplication()
    assertTrue(FirebaseApp.getApps(app).isNotEmpty())
    // ShadowSoLoader keeps the mapping passed to SoLoader.init, so this shows the app initialised
    // SoLoader with React Native's merged mapping.
    assertSame(OpenSourceMergedSoMapping, ShadowSoLoader.mapping)
    assertTrue(logged("Dotmetrics").contains("init com.calralor"))
    assertTrue(logged("Moat").any { it.startsWith("Analytics Started") })
    assertTrue(logged("AppSdk").any { it.startsWith("AppSdk {\"appid\":\"YOUR_NIELSEN_APP_ID\"") })
    // The advertising-ID lookup is logged some time after start, so the check is polled.
    assertTrue(eventually { logged("AAID").contains("AdvertisingIdClient.getAdvertisingIdInfo()") })
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().requestedOrientation)
  }

  @Test
  @Config(qualifiers = "sw600dp")
  fun tabletsFollowTheUsersOrientation() {
    // sw600dp makes the smallest screen width 600dp, which counts as a tablet here.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, launchMainActivity().get().requestedOrientation)
  }

  @Test
  fun resumeAndPauseTellNielsenInTurn() {
    val controller = launchMainActivity()
    controller.pause()
    controller.resume()
    // Launch resumes the activity, then pause and resume follow: foreground, background,
    // foreground. substringBefore(' ') keeps only the first word of each message.
    assertEquals(listOf("appInForeground", "appInBackground", "appInForeground"),
        logged("AppSdk").filter { it.startsWith("appIn") }.map { it.substringBefore(' ') })
  }

  @Test
  fun phonesLayTheWindowOutPortraitOnResumeAndOnConfigurationChange() {
    val controller = launchMainActivity()
    val window = controller.get().window
    // The decor is laid out landscape, 2400x1080; after resume the window is set to 1080 wide and
    // 2400 high, portrait.
    window.decorView.layout(0, 0, 2400, 1080)
    controller.pause().resume()
    assertEquals(1080, window.attributes.width)
    assertEquals(2400, window.attributes.height)

    // Resetting to MATCH_PARENT first proves that the configuration change, and not the earlier
    // resume, sets the size again.
    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    window.decorView.layout(0, 0, 2400, 1080)
    controller.configurationChange(Configuration(controller.get().resources.configuration))
    assertEquals(1080, window.attributes.width)
    assertEquals(2400, window.attributes.height)
  }

  @Test
  @Config(qualifiers = "sw600dp")
  fun tabletsKeepTheirWindow() {
    val controller = launchMainActivity()
    val window = controller.get().window
    window.decorView.layout(0, 0, 2400, 1080)
    controller.pause().resume()
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window.attributes.width)
  }

  /**
   * A no-op receiver; only the flags it is registered with are checked.
   */
  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
  }

  @Test
  fun receiversAreRegisteredNotExportedOnApi34AndUp() {
    val app = RuntimeEnvironment.getApplication()
    app.registerReceiver(receiver, IntentFilter("com.calralor.TEST"))
    // On the default, newer SDK level, the plain two-argument call ends up registered with
    // RECEIVER_NOT_EXPORTED.
    assertEquals(Context.RECEIVER_NOT_EXPORTED, shadowOf(app).registeredReceivers.single { it.broadcastReceiver === receiver }.flags)
  }

  @Test
  fun belowApi34TheTwoArgumentCallIsUsed() {
    val app = RuntimeEnvironment.getApplication()
    val sdk = Build.VERSION.SDK_INT
    // SDK_INT is forced to 33 by reflection and restored in finally, so later tests see the real
    // level even if registration throws.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
    try {
      app.registerReceiver(receiver, IntentFilter("com.calralor.TEST"))
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    // Flags of 0 mean no export flag was passed.
    assertEquals(0, shadowOf(app).registeredReceivers.single { it.broadcastReceiver === receiver }.flags)
  }
}
