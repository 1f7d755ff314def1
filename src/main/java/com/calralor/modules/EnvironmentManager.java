/*
 * React Native module that gives JS a map of app and device constants: environment, version and
 * build numbers, a user agent, the form factor, the Android ID and the advertising ID. Every value
 * is computed inside getConstants.
 */
package com.calralor.modules;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.calralor.R;

import java.util.HashMap;
import java.util.Map;

public class EnvironmentManager extends ReactContextBaseJavaModule {
    private Context context;
    private final String TAG = "EnvironmentManager";

    public EnvironmentManager(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @Override
    public String getName() {
        return "EnvironmentManager";
    }

    @Override
    public Map<String,Object> getConstants() {
        String environment = "release";
        String versionNumber = "2.40.5";
        String buildNumber = String.valueOf(204);
        Resources res = context.getResources();
        String language = res.getConfiguration().locale.toString();
        // Joins the fixed version, the OS release, device maker and model, and the locale string,
        // such as en_AU, as the last field.
        String userAgent = String.format("9News/%s Android/%s (%s %s; %s)", versionNumber, Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL, language);
        // Comes from a boolean resource, so the form follows whichever resource qualifier matches
        // the device.
        boolean isTablet = res.getBoolean(R.bool.is_tablet);
        String form = isTablet ? "tablet" : "mobile";

        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        String advertisingId = "";
        try {
            // The ID is fetched only when the user has not limited ad tracking; otherwise, or if
            // either lookup throws, advertisingId keeps its empty default.
            if (!AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled()) {
                advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            }
        } catch (Exception e) {
            Log.d(TAG, "Advertising ID Error", e);
        }

        Map<String, Object> outMap = new HashMap<>();
        outMap.put("environment", environment);
        outMap.put("versionNumber", versionNumber);
        outMap.put("buildNumber", buildNumber);
        outMap.put("userAgent", userAgent);
        outMap.put("form", form);
        outMap.put("deviceId", deviceId);
        outMap.put("advertisingId", advertisingId);

        return outMap;
    }
}
