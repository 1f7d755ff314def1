/*
 * Robolectric shadow that makes NativeLoader report every library as loaded, and itself as
 * initialized, without loading anything. This lets classes whose static initializers load fbjni
 * run on the JVM.
 */
package com.calralor.shadows;

import com.facebook.soloader.nativeloader.NativeLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** fbjni's HybridData and friends call NativeLoader.loadLibrary("fbjni") in static initializers. */
@Implements(value = NativeLoader.class, isInAndroidSdk = false)
public class ShadowNativeLoader {
  @Implementation protected static boolean loadLibrary(String name) { return true; }
  @Implementation protected static boolean loadLibrary(String name, int flags) { return true; }
  @Implementation protected static boolean isInitialized() { return true; }
}
