/*
 * Receives the results of JavaScript evaluated through a WebViewBridge and updates the bridge's
 * ad-search state from them. Values that mean "not found" count failed attempts and can mark the
 * bridge connected, while "true" triggers onAdFound once.
 */
package com.ixdenor.analytics.mobile.nine;

import android.util.Log;
import android.webkit.ValueCallback;

final class JavaScriptValueCallback
  implements ValueCallback
{
  private WebViewBridge bridge;
  
  JavaScriptValueCallback(WebViewBridge bridge)
  {
    this.bridge = bridge;
  }
  
  @Override
  public final void onReceiveValue(Object result)
  {
    String value = (String)result;
    // A null result, the text "null" or "false" all mean the ad has not been found yet.
    if ((value == null) || (value.equalsIgnoreCase("null")) || (value.equalsIgnoreCase("false")))
    {
      String receivedText = value != null ? "(String)" + value : "null";
      DebugLog.log(Log.DEBUG, "JavaScriptBridge", this.bridge, "Received value is:" + receivedText);
      // The script keeps being polled until it reports the ad; after 150 misses the bridge gives up.
      if (WebViewBridge.getFindAttempts(this.bridge) >= 150)
      {
        DebugLog.log(Log.DEBUG, "JavaScriptBridge", this.bridge, "Giving up on finding ad");
        this.bridge.dispose();
      }
      // The counter is incremented even on the call that disposed the bridge.
      WebViewBridge.incrementFindAttempts(this.bridge);
      // Only "false" proves the script ran, so it alone marks the bridge connected, and only the
      // first time.
      if ((value != null) && (value.equalsIgnoreCase("false")) && (!WebViewBridge.isBridgeConnected(this.bridge)))
      {
        WebViewBridge.markBridgeConnected(this.bridge);
        DebugLog.log(Log.DEBUG, "JavaScriptBridge", this.bridge, "Bridge connection established");
      }
      return;
    }
    if (value.equalsIgnoreCase("true"))
    {
      // The flag makes onAdFound run once, however many "true" results arrive.
      if (!WebViewBridge.isAdFound(this.bridge))
      {
        WebViewBridge.markAdFound(this.bridge);
        DebugLog.log(Log.DEBUG, "JavaScriptBridge", this.bridge, "Javascript has found ad");
        this.bridge.onAdFound();
      }
      // Runs on every "true" result, including repeats after the ad was already found.
      WebViewBridge.finishAdSearch(this.bridge);
      return;
    }
    // Any other value changes no state and is only logged.
    DebugLog.log(Log.DEBUG, "JavaScriptBridge", this.bridge, "Received unusual value from Javascript:" + value);
  }
}
