/*
 * Exposes the AdView wrapper to React Native as the native component named "Ad": React Native
 * creates one AdView per JS element, passes each JS prop to the setter with the matching ReactProp
 * name, and destroys the view when the element is dropped. Each setter hands its value straight to
 * the matching AdView setter.
 */
package com.calralor.modules;

import com.appnexus.opensdk.SDKSettings;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.calralor.views.AdView;

public class AdManager extends SimpleViewManager<AdView> {
  public static final String REACT_CLASS = "Ad";

  /**
   * Runs once per manager, before any AdView is created, so every banner made later uses the SDK
   * setting.
   */
  public AdManager() {
    // App Nexus Use HTTPS
    SDKSettings.useHttps(true);
  }

  @Override
  public AdView createViewInstance(ThemedReactContext context) {
    return new AdView(context);
  }

  @Override
  public void onDropViewInstance(AdView view) {
    // Releases the banner held by the view so it stops working once React Native drops the
    // element.
    view.destroy();
  }

  @ReactProp(name = "inventoryCode")
  public void setInventoryCode(AdView view, String inventoryCode) {
    view.setInventoryCode(inventoryCode);
  }

  @ReactProp(name = "memberId")
  public void setMemberId(AdView view, int memberId) {
    view.setMemberId(memberId);
  }

  @ReactProp(name = "width")
  public void setWidth(AdView view, int width) {
    view.setWidth(width);
  }

  @ReactProp(name = "height")
  public void setHeight(AdView view, int height) {
    view.setHeight(height);
  }

  @ReactProp(name = "secondaryWidth")
  public void setSecondaryWidth(AdView view, int width) {
    view.setSecondaryWidth(width);
  }

  @ReactProp(name = "secondaryHeight")
  public void setSecondaryHeight(AdView view, int height) {
    view.setSecondaryHeight(height);
  }

  @ReactProp(name = "render")
  public void setRender(AdView view, boolean render) {
    view.setRender(render);
  }

  @Override
  public String getName() {
    // React Native matches this name against the component name used on the JS side.
    return REACT_CLASS;
  }
}
