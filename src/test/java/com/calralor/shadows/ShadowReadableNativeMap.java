/*
 * Robolectric shadow that backs ReadableNativeMap with an insertion-ordered Java map. The import
 * methods read that map, and the writable shadow fills it.
 */
package com.calralor.shadows;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * ReadableNativeMap keeps its data in C++ (folly::dynamic) and pulls it into Java through
 * importKeys/importValues/importTypes. Here the data lives in a Java map instead.
 */
@Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
public class ShadowReadableNativeMap {
  /**
   * LinkedHashMap keeps insertion order, so keys, values and types returned by the three import
   * methods line up index by index.
   */
  final Map<String, Object> values = new LinkedHashMap<>();

  @Implementation protected String[] importKeys() { return values.keySet().toArray(new String[0]); }

  @Implementation protected Object[] importValues() { return values.values().toArray(); }

  @Implementation protected Object[] importTypes() {
    return values.values().stream().map(ShadowReadableNativeMap::typeOf).toArray();
  }

  @Implementation public String toString() { return values.toString(); }

  /**
   * Integer, Long and Double all map to Number. Any other class, such as a Java List, throws
   * instead of being given a type.
   */
  static ReadableType typeOf(Object v) {
    if (v == null) return ReadableType.Null;
    if (v instanceof Boolean) return ReadableType.Boolean;
    if (v instanceof Number) return ReadableType.Number;
    if (v instanceof String) return ReadableType.String;
    if (v instanceof ReadableMap) return ReadableType.Map;
    if (v instanceof ReadableArray) return ReadableType.Array;
    throw new IllegalArgumentException("unsupported value " + v.getClass());
  }
}
