package com.calralor

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.calralor.modules.AdvertisingClientManager
import com.calralor.tracking.NielsenManager

class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript.
   * This is used to schedule rendering of the component.
   */
  override fun getMainComponentName(): String = "CalraLor"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  override fun onCreate(savedInstanceState: Bundle?) {
    // Null is passed instead of savedInstanceState, so no saved view state is restored and the
    // screen always starts fresh after recreation.
    super.onCreate(null)

    // Initialize Nielsen tracking
    NielsenManager.setup(applicationContext)

    // Initialize the advertising client
    AdvertisingClientManager.Initialize(applicationContext)

    val isTablet = resources.getBoolean(R.bool.is_tablet)
    requestedOrientation = if (isTablet) {
      // Let tablets follow the user's orientation preference
      ActivityInfo.SCREEN_ORIENTATION_USER
    } else {
      // Force portrait orientation for phones
      ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
  }

  override fun onResume() {
    super.onResume()
    // Every resume is paired with a background call in onPause, so foreground and background
    // events alternate.
    NielsenManager.onAppEnterForeground()
    // The window size is re-applied on each resume, in case it changed while paused.
    updateWindowSize()
  }

  override fun onPause() {
    super.onPause()
    NielsenManager.onAppEnterBackground()
  }

  override fun onConfigurationChanged(newConfiguration: Configuration) {
    super.onConfigurationChanged(newConfiguration)
    updateWindowSize()
  }

  /**
   * Keeps the window in portrait dimensions on phones.
   */
  private fun updateWindowSize() {
    val isTablet = resources.getBoolean(R.bool.is_tablet)

    // Only apply for phones (not tablets)
    if (!isTablet) {
      val rootView = window.decorView
      val width = rootView.width
      val height = rootView.height

      // The decor view reports 0x0 until its first layout pass, so resizing is skipped until real
      // dimensions exist.
      if (width > 0 && height > 0) {
        // Calculate portrait dimensions (short-side x long-side)
        val shortestSide = minOf(width, height)
        // A landscape 2400x1080 window becomes 1080 wide by 2400 tall.
        val longestSide = maxOf(width, height)

        // Apply the window layout
        window.setLayout(shortestSide, longestSide)
      }
    }
  }
}
