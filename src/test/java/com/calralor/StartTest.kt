package com.calralor

import com.calralor.modules.AdManager
import com.calralor.modules.BrightcovePlayerManager
import com.calralor.modules.CustomScrollViewManager
import com.calralor.modules.CustomSwipeRefreshLayoutManager
import com.calralor.modules.EnvironmentManager
import com.calralor.modules.ModulesPackage
import com.calralor.modules.ReviewManager
import com.calralor.modules.TrackingManager
import com.microsoft.codepush.react.CodePush
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun mainActivityStartsWithTheAppsPackages() {
    val controller = launchMainActivity()
    val js = JsSide(controller.get())
    val packages = js.instanceManager.packages
    assertTrue(packages.any { it is CodePush })
    val modules = packages.filterIsInstance<ModulesPackage>().single()
    assertEquals(listOf(EnvironmentManager::class.java, ReviewManager::class.java, TrackingManager::class.java),
        modules.createNativeModules(js.appContext).map { it.javaClass })
    assertEquals(listOf(AdManager::class.java, BrightcovePlayerManager::class.java, CustomScrollViewManager::class.java,
        CustomSwipeRefreshLayoutManager::class.java), modules.createViewManagers(js.appContext).map { it.javaClass })
  }
}
