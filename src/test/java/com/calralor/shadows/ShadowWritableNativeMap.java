/*
 * Robolectric shadow for WritableNativeMap's native put and merge methods. It extends the readable
 * shadow, so each write lands in the same values map that the import methods read back.
 */
package com.calralor.shadows;

import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/** The native put* methods of WritableNativeMap, writing into ShadowReadableNativeMap's map. */
@Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
public class ShadowWritableNativeMap extends ShadowReadableNativeMap {
  @Implementation protected void putBoolean(String key, boolean value) { values.put(key, value); }
  @Implementation protected void putDouble(String key, double value) { values.put(key, value); }
  /**
   * Ints are stored as Double, so putInt("n", 3) reads back as 3.0; putLong keeps a Long, and both
   * are typed Number.
   */
  @Implementation protected void putInt(String key, int value) { values.put(key, (double) value); }
  @Implementation protected void putLong(String key, long value) { values.put(key, value); }
  @Implementation protected void putNull(String key) { values.put(key, null); }
  @Implementation protected void putString(String key, String value) { values.put(key, value); }
  @Implementation protected void putNativeMap(String key, ReadableNativeMap value) { values.put(key, value); }
  @Implementation protected void putNativeArray(String key, ReadableNativeArray value) { values.put(key, value); }

  /**
   * Shadow.extract gets the source map's shadow. putAll copies its entries in order, and keys
   * already present are overwritten by the source's values.
   */
  @Implementation protected void mergeNativeMap(ReadableNativeMap source) {
    ShadowReadableNativeMap other = Shadow.extract(source);
    values.putAll(other.values);
  }
}
