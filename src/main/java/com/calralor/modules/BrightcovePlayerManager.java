/*
 * Registers BrightcovePlayer as a React Native view named BrightcovePlayer and forwards each JS
 * prop unchanged to the matching setter on the player. It declares the direct events that JS may
 * listen for. pushEvent delivers an event to JS through RCTEventEmitter, keyed by the view's id.
 * React children go to the player's own child list, and a dropped view runs doDestroy before the
 * base cleanup.
 */
package com.calralor.modules;

import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.calralor.brightcoveplayer.BrightcovePlayer;

import java.util.Map;

import javax.annotation.Nullable;

public class BrightcovePlayerManager extends ViewGroupManager<BrightcovePlayer> {
    public static final String REACT_CLASS = "BrightcovePlayer";

    private final ReactApplicationContext appContext;

    public BrightcovePlayerManager(ReactApplicationContext reactContext) {
        this.appContext = reactContext;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public BrightcovePlayer createViewInstance(ThemedReactContext reactContext) {
        return new BrightcovePlayer(reactContext, this);
    }

    @Override
    public void onDropViewInstance(BrightcovePlayer view) {
        // Player teardown runs before the base class releases the view.
        view.doDestroy();
        super.onDropViewInstance(view);
    }

    @ReactProp(name="videoId")
    public void setVideoId(BrightcovePlayer player, String videoId) {
        player.setVideoId(videoId);
    }

    @ReactProp(name="csaiBaseUrl")
    public void setCsaiBaseUrl(BrightcovePlayer player, String csaiBaseUrl) {
        player.setCsaiBaseUrl(csaiBaseUrl);
    }

    @ReactProp(name="accountId")
    public void setAccountId(BrightcovePlayer player, String accountId) {
        player.setAccountId(accountId);
    }

    @ReactProp(name="policyKey")
    public void setPolicyKey(BrightcovePlayer player, String policyKey) {
        player.setPolicyKey(policyKey);
    }

    /**
     * Boolean props arrive boxed, so a prop that is removed in JS, or set to null, reaches the
     * setter as null rather than false.
     */
    @ReactProp(name="autoPlay")
    public void setAutoPlay(BrightcovePlayer player, Boolean autoPlay) {
        player.setAutoPlay(autoPlay);
    }

    @ReactProp(name="played")
    public void setPlayed(BrightcovePlayer player, Boolean played) {
        player.setPlayed(played);
    }

    @ReactProp(name="muted")
    public void setMuted(BrightcovePlayer player, Boolean muted) {
        player.setMuted(muted);
    }

    @ReactProp(name="skipAds")
    public void setSkipAds(BrightcovePlayer player, Boolean skipAds) {
        player.setSkipAds(skipAds);
    }

    @ReactProp(name="skipTracking")
    public void setSkipTracking(BrightcovePlayer player, Boolean skipTracking) {
        player.setSkipTracking(skipTracking);
    }

    @ReactProp(name="liveThumbnail")
    public void setLiveThumbnail(BrightcovePlayer player, Boolean liveThumbnail) {
        player.setLiveThumbnail(liveThumbnail);
    }

    @ReactProp(name="showShareButton")
    public void setShowShareButton(BrightcovePlayer player, Boolean showShareButton) {
        player.setShowShareButton(showShareButton);
    }

    @ReactProp(name="granularData")
    public void setGranularData(BrightcovePlayer player, String granularData) {

        player.setGranularData(granularData);

    }

    @ReactProp(name="pageName")
    public void setPageName(BrightcovePlayer player, String pageName) {

        player.setPageName(pageName);

    }


    @Override
    @Nullable
    public Map getExportedCustomDirectEventTypeConstants() {
        // MapBuilder.of takes at most seven key-value pairs, so the eighth event, onShare, is
        // added afterwards with put. Each registrationName is the JS prop that receives events
        // pushed under that key.
        Map events = MapBuilder.of(
                "onPlayed", MapBuilder.of("registrationName", "onPlayed"),
                "onPaused", MapBuilder.of("registrationName", "onPaused"),
                "onFinished", MapBuilder.of("registrationName", "onFinished"),
                "onAdEntered", MapBuilder.of("registrationName", "onAdEntered"),
                "onAdExited", MapBuilder.of("registrationName", "onAdExited"),
                "onAdSequenceEntered", MapBuilder.of("registrationName", "onAdSequenceEntered"),
                "onAdSequenceExited", MapBuilder.of("registrationName", "onAdSequenceExited")
        );
        events.put("onShare", MapBuilder.of("registrationName", "onShare"));
        return events;
    }


    /**
     * Delivers the event to the JS view whose tag is view.getId(); a name that is missing from the
     * exported event map has no registered JS handler.
     */
    public void pushEvent(ReactContext context, View view, String name, WritableMap data) {
        context.getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), name, data);
    }

    @Override
    public void addView(BrightcovePlayer parent, View child, int index) {
        // JS children live in the player's React child list, and the count, lookup and removal
        // overrides below all use that same list, so their indices stay consistent.
        parent.addReactView(child, index);
    }

    @Override
    public int getChildCount(BrightcovePlayer parent) {
        return parent.getReactViewCount();
    }

    @Override
    public View getChildAt(BrightcovePlayer parent, int index) {
        return parent.getReactViewAt(index);
    }

    @Override
    public void removeViewAt(BrightcovePlayer parent, int index) {
        parent.removeReactViewAt(index);
    }
}
