/*
 * Hosts an AppNexus banner inside a React Native layout. The constructor builds the banner from
 * the current activity. If there is none, the banner stays null and all later loading and layout
 * are skipped. Each prop setter stores its value and calls invalidate. Once inventory code, member
 * id, width and height are all set, invalidate configures the banner and loads it offscreen.
 * setRender later moves the banner into this layout. When an ad loads, forceMeasure positions the
 * creative by hand: it centers it, or stretches a responsive interstitial to fill the parent.
 */
package com.calralor.views;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.appnexus.opensdk.AdListener;
import com.appnexus.opensdk.AdSize;
import com.appnexus.opensdk.BannerAdView;
import com.appnexus.opensdk.ResultCode;
import com.appnexus.opensdk.SDKSettings;
import com.facebook.react.uimanager.ThemedReactContext;

import java.util.ArrayList;
import java.util.List;

public class AdView extends FrameLayout {
  /**
   * A creative of exactly this width and height is what isResponsiveInterstitial treats as a
   * responsive interstitial.
   */
  private static final int INTERSTITIAL_AD_WIDTH = 15;
  private static final int INTERSTITIAL_AD_HEIGHT = 1;
  /**
   * Any inventory code that contains this text takes the multi-size interstitial path.
   */
  private static final String INTERSTITIAL_AD_TYPE = "INTERSTITIAL";

  private ThemedReactContext context;
  private String inventoryCode;
  private boolean render;
  private int width, height;
  private int secondaryWidth, secondaryHeight;
  private int memberId;

  /**
   * Null when no activity existed at construction; every user checks for this.
   */
  public BannerAdView adView;

  public AdView(ThemedReactContext context) {
    super(context);
    
    this.context = context;

    createAdView();
  }

  public void setInventoryCode(String inventoryCode) {
    // Requires a non-null code; an unchanged value skips the reload.
    if (!inventoryCode.equals(this.inventoryCode)) {
      this.inventoryCode = inventoryCode;
      invalidate();
    }

  }

  public void setWidth(int width) {
    if (width != this.width) {
      this.width = width;
      invalidate();
    }
  }

  public void setHeight(int height) {
    if (height != this.height) {
      this.height = height;
      invalidate();
    }
  }

  public void setSecondaryWidth(int width) {
    if (width != this.secondaryWidth) {
      this.secondaryWidth = width;
      invalidate();
    }
  }

  public void setSecondaryHeight(int height) {
    if (height != this.secondaryHeight) {
      this.secondaryHeight = height;
      invalidate();
    }
  }

  public void setMemberId(int memberId) {
    if (memberId != this.memberId) {
      this.memberId = memberId;
      invalidate();
    }
  }

  public void setRender(boolean render) {
    // Render only changes from false to true; later false values are ignored, so once attached the
    // banner stays in this layout.
    if (render != this.render && render == true && this.adView != null) {
      this.render = render;

      // Android lets a view have only one parent, so the banner is detached from any earlier
      // parent before addView.
      ViewGroup adParent = (ViewGroup) this.adView.getParent();

      if (adParent != null) {
        adParent.removeView(this.adView);
      }

      this.addView(this.adView);
    }
  }

  @Override
  public void invalidate() {
    super.invalidate();
    // Zero and null mean "not set yet", so the ad loads only after the required props arrive,
    // whatever their order; the secondary size is not required.
    if (inventoryCode == null) return;
    if (memberId == 0) return;
    if (width == 0) return;
    if (height == 0) return;
    if (adView == null) return;

    // Set configuration
    adView.setInventoryCodeAndMemberID(memberId, inventoryCode);
    adView.setShouldServePSAs(true);

    // For example, the code "HOME_INTERSTITIAL" with 320x480 and a secondary 300x250 offers both
    // sizes; an unset secondary size adds 0x0.
    if (isInterstitialAdType()) {
      final List<AdSize> bannerSizes = new ArrayList<AdSize>();

      bannerSizes.add(new AdSize(width, height));
      bannerSizes.add(new AdSize(secondaryWidth, secondaryHeight));

      adView.setAdSizes(bannerSizes);
    } else {
      adView.setAdSize(this.width, this.height);
    }

    // Load the ad with the new configuration
    adView.loadAdOffscreen();
  }

  public void destroy() {
    if (adView != null) {
      this.adView.destroy();
    }
  }

  protected boolean isInterstitialAdType() {
    return inventoryCode != null && inventoryCode.contains(INTERSTITIAL_AD_TYPE);
  }

  protected void createAdView() {
    // The banner needs an Activity, which the React context may not have yet.
    Activity act = this.context.getCurrentActivity();

    if (act == null) return;

    adView = new BannerAdView(act);
    // An interval of 0 turns automatic refresh off, so new requests come only from invalidate.
    adView.setAutoRefreshInterval(0);
    adView.setOpensNativeBrowser(true);

    try {
      // Passes the last network-based location to the SDK. Without location permission the
      // SecurityException is caught, and the ad loads without a location.
      LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);

      if (locationManager != null) {
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        SDKSettings.setLocation(location);
      }
    } catch (SecurityException e) {
      Log.d("AdView", "Location permissions missing.");
    }

    adView.setAdListener(new AdListener() {
      @Override
      public void onAdLoaded(com.appnexus.opensdk.AdView adView) {
        // Once the creative is loaded its size is known, so layout can be done by hand here.
        forceMeasure();
      }

      @Override
      public void onAdExpanded(com.appnexus.opensdk.AdView adView) {
      }

      @Override
      public void onAdCollapsed(com.appnexus.opensdk.AdView adView) {
      }

      @Override
      public void onAdClicked(com.appnexus.opensdk.AdView adView) {
      }

      @Override
      public void onAdRequestFailed(com.appnexus.opensdk.AdView adView, ResultCode resultCode) {
      }
    });
  }

  protected void forceMeasure() {
    // Example: density 2 and a 320x50 creative give 640x100 pixels; in a 720x200 view left is 40
    // and top is 50. Max keeps both at 0 when the creative is larger than the view.
    DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

    float density = metrics.density;
    int viewWidth = this.getMeasuredWidth();
    int viewHeight = this.getMeasuredHeight();
    int creativeWidth = this.adView.getCreativeWidth();
    int creativeHeight = this.adView.getCreativeHeight();

    int contentWidth = (int) (creativeWidth * density);
    int contentHeight = (int) (creativeHeight * density);
    int left = Math.max((viewWidth - contentWidth) / 2, 0);
    int top = Math.max((viewHeight - contentHeight) / 2, 0);

    // fix interstitials sizes
    if (isInterstitialAdType() && isResponsiveInterstitial(creativeWidth, creativeHeight)) {
      ViewParent parentView = this.getParent();

      if (parentView != null) {
        View parent = (View) parentView;
        contentWidth = parent.getMeasuredWidth();
        contentHeight = parent.getMeasuredHeight();
        top = left = 0;
        this.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                     MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        this.layout(left, top, contentWidth, contentHeight);
      }
    }

    int measuredWidth = this.adView.getMeasuredWidth();
    int measuredHeight = this.adView.getMeasuredHeight();

    // The banner itself is laid out only while it has no measured size; its first child is laid
    // out on every load.
    if (measuredWidth == 0 && measuredHeight == 0) {
      this.adView.layout(left, top, left + contentWidth, top + contentHeight);
    }

    // The first child is expected to be a WebView; with no child the cast gives null and that step
    // is skipped.
    WebView child = (WebView) this.adView.getChildAt(0);

    if (child != null) {
      child.layout(left, top, left + contentWidth, top + contentHeight);
    }
  }

  protected boolean isResponsiveInterstitial(int creativeWidth, int creativeHeight) {
    return creativeWidth == INTERSTITIAL_AD_WIDTH && creativeHeight == INTERSTITIAL_AD_HEIGHT;
  }
}
