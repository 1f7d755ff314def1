// Stand-in for the Nielsen App SDK (a measurement service: not rebuilt here). It measures nothing
// and sends nothing: each call logs what it is given (tag AppSdk). An instance is valid when its
// settings name an appid.
package com.torvetia.app.sdk;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class AppSdk {
  static final String TAG = "AppSdk";

  private final Context context;
  private final String appId;
  private final String nielsenId = UUID.randomUUID().toString();

  public AppSdk(Context context, JSONObject appInfo, IAppNotifier notifier) {
    this.context = context;
    this.appId = appInfo.optString("appid");
    Log.i(TAG, "AppSdk " + appInfo);
  }

  public AppSdk(Context context, String appInfo, IAppNotifier notifier) {
    this(context, parse(appInfo), notifier);
  }

  private static JSONObject parse(String appInfo) {
    try {
      return new JSONObject(appInfo);
    } catch (JSONException e) {
      return new JSONObject();
    }
  }

  /** The meter's version: an API level (aa) and its release. */
  public static String getMeterVersion() {
    return "aa.5.0.0.0";
  }

  public boolean isValid() {
    return !appId.isEmpty();
  }

  public String getNielsenId() {
    return nielsenId;
  }

  public String getDeviceId() {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public String userOptOutURLString() {
    return "optout://" + appId;
  }

  public void userOptOut(String optOut) {
    Log.i(TAG, "userOptOut " + optOut);
  }

  public void appDisableApi(boolean disabled) {
    Log.i(TAG, "appDisableApi " + disabled);
  }

  public void play(String channelInfo) {
    Log.i(TAG, "play " + channelInfo);
  }

  public void loadMetadata(JSONObject metadata) {
    Log.i(TAG, "loadMetadata " + metadata);
  }

  public void loadMetadata(String metadata) {
    Log.i(TAG, "loadMetadata " + metadata);
  }

  public void setPlayheadPosition(long position) {
    Log.i(TAG, "setPlayheadPosition " + position);
  }

  public void sendID3(String id3) {
    Log.i(TAG, "sendID3 " + id3);
  }

  public void stop() {
    Log.i(TAG, "stop");
  }

  public void end() {
    Log.i(TAG, "end");
  }
}
