// Stand-in for the AppNexus banner SDK (an ad service: not rebuilt here). Loading asks no ad
// server: the banner shows a plain placeholder creative of the first size asked for, in a WebView,
// and tells the listener on the next turn of the main loop.
package com.appnexus.opensdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BannerAdView extends AdView {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private AdListener adListener;
  private List<AdSize> adSizes = new ArrayList<>();
  private AdSize creativeSize;
  private int memberId;
  private String inventoryCode;
  private boolean destroyed;

  public BannerAdView(Activity activity) {
    super(activity);
  }

  /**
   * This only logs; it schedules no reload, unlike the AppNexus SDK, which reloads the banner at
   * this interval.
   */
  public void setAutoRefreshInterval(int interval) {
    Log.d("AppNexus", "autoRefreshInterval " + interval);
  }

  public void setOpensNativeBrowser(boolean opensNativeBrowser) {
    Log.d("AppNexus", "opensNativeBrowser " + opensNativeBrowser);
  }

  public void setShouldServePSAs(boolean shouldServePSAs) {
    Log.d("AppNexus", "shouldServePSAs " + shouldServePSAs);
  }

  public void setAdListener(AdListener adListener) {
    this.adListener = adListener;
  }

  public void setInventoryCodeAndMemberID(int memberId, String inventoryCode) {
    this.memberId = memberId;
    this.inventoryCode = inventoryCode;
  }

  public void setAdSize(int width, int height) {
    setAdSizes(Collections.singletonList(new AdSize(width, height)));
  }

  public void setAdSizes(List<AdSize> adSizes) {
    this.adSizes = new ArrayList<>(adSizes);
  }

  public void loadAdOffscreen() {
    Log.d("AppNexus", String.format(Locale.ROOT, "load member %d code %s sizes %s", memberId, inventoryCode, adSizes));
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (destroyed || adListener == null) {
          return;
        }
        if (adSizes.isEmpty()) {
          adListener.onAdRequestFailed(BannerAdView.this, ResultCode.INVALID_REQUEST);
          return;
        }
        creativeSize = adSizes.get(0);
        WebView creative = new WebView(getContext());
        creative.loadData(String.format(Locale.ROOT,
            "<body style='margin:0'><div style='width:%dpx;height:%dpx;background:#607D8B;color:#fff'>Ad</div></body>",
            creativeSize.width, creativeSize.height), "text/html", "UTF-8");
        removeAllViews();
        addView(creative);
        adListener.onAdLoaded(BannerAdView.this);
      }
    });
  }

  public int getCreativeWidth() {
    return creativeSize == null ? 0 : creativeSize.width;
  }

  public int getCreativeHeight() {
    return creativeSize == null ? 0 : creativeSize.height;
  }

  public void destroy() {
    destroyed = true;
    removeAllViews();
    Log.d("AppNexus", "destroy");
  }
}
