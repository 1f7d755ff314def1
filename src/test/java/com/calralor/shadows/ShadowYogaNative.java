package com.calralor.shadows;

import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Yoga checks that its native constructors return a non-zero pointer; hand out fake ones.
 * Every other YogaNative method stays a no-op (layout results are 0).
 */
@Implements(className = "com.facebook.yoga.YogaNative", isInAndroidSdk = false)
public class ShadowYogaNative {
  private static final AtomicLong next = new AtomicLong(1);

  @Implementation protected static long jni_YGConfigNewJNI() { return next.getAndIncrement(); }
  @Implementation protected static long jni_YGNodeNewJNI() { return next.getAndIncrement(); }
  @Implementation protected static long jni_YGNodeNewWithConfigJNI(long config) { return next.getAndIncrement(); }
  @Implementation protected static long jni_YGNodeCloneJNI(long node) { return next.getAndIncrement(); }
}
