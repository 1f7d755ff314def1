/*
 * Caches the device advertising ID in a static field, fetched off the main thread through
 * AdvertisingIdClient. Initialize starts a background fetch unless an ID is already cached.
 * Repairable Play services errors and I/O errors schedule another Initialize call ten seconds
 * later, while any other exception ends the attempt. GetAdvertisingId returns the cached value,
 * which is null until a fetch succeeds.
 */
package com.calralor.modules;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingClientManager {
    /**
     * Written by the background fetch and read from other threads; stays null when the returned
     * info is null.
     */
    private static String advertisingId = null;

    public static void Initialize(final Context context)
    {
        if(advertisingId != null)
            return;

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                RetrieveAdvertisingId(context);
            }
        });
    }

    private static void RetrieveAdvertisingId(Context context)
    {
        try {
            Log.d("AAID", "AdvertisingIdClient.getAdvertisingIdInfo()");
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

            if (adInfo != null) {
                advertisingId = adInfo.getId();
                Log.d("AAID", advertisingId);
            }
        }
        catch(GooglePlayServicesRepairableException e) {
            Log.e("AAID", e.getMessage());
            WaitAndRetrieveAdvertisingId(context);
        }
        catch (IOException e) {
            Log.e("AAID", e.getMessage());
            WaitAndRetrieveAdvertisingId(context);
        }
        catch (Exception e) {
            Log.e("AAID", e.getMessage());
        }
    }

    private static void WaitAndRetrieveAdvertisingId(final Context context)
    {
        // Retry in 10 seconds, timed on the main looper and run again on the AsyncTask pool
        Handler handler = new Handler(Looper.getMainLooper());
        final Runnable r = new Runnable() {
            public void run() {
                Initialize(context);
            }
        };

        handler.postDelayed(r, 10000);
    }

    public static String GetAdvertisingId()
    {
        return advertisingId;
    }
}
