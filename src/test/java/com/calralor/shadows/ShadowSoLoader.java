/*
 * Robolectric shadow for SoLoader on the JVM. Every init overload does nothing except the one
 * taking an ExternalSoMapping, which stores that mapping for tests to inspect, and every
 * loadLibrary call reports success.
 */
package com.calralor.shadows;

import android.content.Context;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoFileLoader;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * No native libraries on the JVM: SoLoader.init only keeps the library mapping it was given, and
 * every library "loads".
 */
@Implements(value = SoLoader.class, isInAndroidSdk = false)
public class ShadowSoLoader {
  /**
   * Static, so it holds the mapping from the most recent init call until another one replaces it.
   */
  public static ExternalSoMapping mapping;

  /**
   * These overloads ignore all their arguments.
   */
  @Implementation protected static void init(Context context, int flags) {}
  @Implementation protected static void init(Context context, int flags, SoFileLoader loader) {}
  @Implementation protected static void init(Context context, boolean nativeExopackage) {}
  @Implementation protected static void init(Context context, ExternalSoMapping mapping) {
    ShadowSoLoader.mapping = mapping;
  }
  @Implementation protected static boolean loadLibrary(String name) { return true; }
  @Implementation protected static boolean loadLibrary(String name, int flags) { return true; }
}
