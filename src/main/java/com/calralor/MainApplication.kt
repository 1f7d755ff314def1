package com.calralor

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.google.firebase.FirebaseApp
import com.microsoft.codepush.react.CodePush
import com.calralor.modules.ModulesPackage
import com.calralor.tracking.MoatManager
import dotmetrics.analytics.Dotmetrics

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages.apply {
              // Packages that cannot be autolinked yet can be added manually here, for example:
              add(CodePush("YOUR_CODEPUSH_DEPLOYMENT_KEY", this@MainApplication, false))
              // App-specific native modules are added after the autolinked ones.
              add(ModulesPackage())
            }

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false
        override fun getJSBundleFile(): String {
          // CodePush supplies the bundle path, so an installed update takes the place of the
          // packaged script.
          return CodePush.getJSBundleFile()
        }

        override val isNewArchEnabled: Boolean = false
        override val isHermesEnabled: Boolean = false
      }

  override fun onCreate() {
    super.onCreate()
    FirebaseApp.initializeApp(this)
    // SoLoader must be set up before React Native loads its native libraries, using the
    // merged-library mapping.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    Dotmetrics.init(this)
    // init Moat tracking
    MoatManager.initTracking(this)
  }


  override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter): Intent? {
    return when {
      // On Android 14 and later, apps targeting API 34 must pass an export flag for non-system
      // broadcasts or registration throws. Every receiver registered here is kept from other apps.
      Build.VERSION.SDK_INT >= 34 && applicationInfo.targetSdkVersion >= 34 ->
        super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
      else ->
        super.registerReceiver(receiver, filter)
    }
  }
}
