/*
 * Extends the Brightcove ExoPlayer video view so that it renders through CustomSurfaceView and
 * displays video through CustomPlayerVideoDisplayComponent. It also restyles and toggles the stock
 * control views. On each layout pass it looks up the control views by id, caches them in fields
 * and sets their typefaces. It then swaps the time labels for a live label depending on whether
 * the live button is visible. When liveThumbnail is set, it also hides every control and tags the
 * analytics destination. The owning BrightcovePlayer supplies the container view that is moved or
 * re-measured, and it receives the onShare event from the share button.
 */
package com.calralor.brightcoveplayer;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brightcove.player.display.VideoDisplayComponent;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;
import com.brightcove.player.view.RenderView;
import com.facebook.react.bridge.WritableNativeMap;
import com.calralor.R;

public class CustomPlayerView extends BrightcoveExoPlayerVideoView{
    /**
     * The player is kept for the container lookups in changeParent and forceMeasure and for
     * pushing the share event.
     */
    public CustomPlayerView(Context context, BrightcovePlayer player) {
        super(context);
        this.player = player;
    }

    public boolean autoPlay;
    /**
     * When true, every layout pass hides all controls and makes sure the analytics destination
     * carries the minilive suffix.
     */
    public boolean liveThumbnail = false;
    /**
     * Read only on the layout pass that first finds the share button, so changing it afterwards
     * does not show or wire an already cached button.
     */
    public boolean showShareButton;

    private BrightcovePlayer player;

    /**
     * Control views cached by setupControls; each stays null until its id is found among this
     * view's children, and every use checks for null first.
     */
    private TextView currentTime;
    private TextView endTime;
    private Button play;
    private Button fullScreen;
    private Button fullScreenCustom;
    private ProgressBar progressBar;
    private Button live;
    private TextView liveCustom;
    private Button share;

    @Override
    protected Class<? extends RenderView> getRenderViewClass() {
        // The base view instantiates this class as its render surface, so video draws on
        // CustomSurfaceView's media-overlay surface.
        return CustomSurfaceView.class;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Controls are looked up after the base layout has run, and running on every pass lets the
        // live-label swap follow later changes to the live button's visibility.
        setupControls();

        // Hiding runs after setupControls so the views just found are the ones hidden.
        if (liveThumbnail) {
            hideControls();
            setLiveThumbnailTrackingData();
        }
    }

    @Override
    protected VideoDisplayComponent createVideoDisplayComponent(EventEmitter eventEmitter) {
        // Binds the custom display component to this view's render surface and event emitter.
        return new CustomPlayerVideoDisplayComponent(getRenderView(), eventEmitter);
    }

    /**
     * Moves the whole player container, not just this view, into newParent and calls start again
     * if playback was running before the move; returns early when newParent already holds the
     * container.
     */
    public void changeParent(ViewGroup newParent) {
        // Captured before the container is detached.
        boolean wasPlaying = isPlaying();
        ViewGroup container = this.player.getContainerView();
        ViewGroup parent = (ViewGroup)container.getParent();
        if (parent == newParent) return;

        parent.removeView(container);
        newParent.addView(container);
        newParent.invalidate();
        if (wasPlaying) this.start();
    }

    /**
     * Measures the container with EXACTLY specs at its parent's last measured size and lays it out
     * from the origin; for example, a parent measured at 1080x608 gives bounds 0,0 to 1080,608.
     * Returns early when either size is zero or negative, as before the parent's first measure.
     */
    public void forceMeasure() {
        ViewGroup container = this.player.getContainerView();
        ViewGroup parent = (ViewGroup)container.getParent();
        int width = parent.getMeasuredWidth();
        int height = parent.getMeasuredHeight();
        if (width <= 0 || height <= 0) return;
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        container.measure(widthSpec, heightSpec);
        container.layout(0, 0, width, height);
    }

    private void hideView(View view) {
        if (view != null)
            view.setVisibility(View.GONE);
    }

    /**
     * Appends the suffix only when it is not already present, so repeated layout passes leave a
     * single suffix; for example, "home" becomes "home-minilive" and stays that way.
     */
    public void setLiveThumbnailTrackingData() {
        if(getAnalytics().destination.indexOf("-minilive") == -1) {
            getAnalytics().destination = getAnalytics().destination + "-minilive";
        }
    }

    /**
     * Views not found yet are skipped by hideView's null check.
     */
    private void hideControls() {
        hideView(currentTime);
        hideView(endTime);
        hideView(play);
        hideView(fullScreen);
        hideView(fullScreenCustom);
        hideView(share);
        hideView(live);
        hideView(liveCustom);
        hideView(progressBar);
    }

    /**
     * Each control is looked up only while its field is null, so its typeface is applied once; the
     * liveCustom lookup and the live-label swap run on every call.
     */
    private void setupControls()
    {
        // Setup custom typeface
        final AssetManager assets = getContext().getAssets();
        // Both typefaces are loaded from the app assets on every call, before any lookup, even
        // when all views are already cached.
        final Typeface typeFace = Typeface.createFromAsset(assets, "fonts/Proxima Nova.otf");
        final Typeface icons = Typeface.createFromAsset(assets, "fonts/BrightcoveIcons.ttf");

        if (currentTime == null) {
            currentTime = findViewById(R.id.current_time);
            if (currentTime != null) {
                currentTime.setTypeface(typeFace);
            }
        }

        if (endTime == null) {
            endTime = findViewById(R.id.end_time);
            if (endTime != null) {
                endTime.setTypeface(typeFace);
            }
        }

        if (play == null) {
            play = findViewById(R.id.play);
            if (play != null) {
                play.setTypeface(icons);
            }
        }

        if (fullScreen == null) {
            fullScreen = findViewById(R.id.full_screen);
            if (fullScreen != null) {
                fullScreen.setTypeface(icons);
            }
        }

        if (fullScreenCustom == null) {
            fullScreenCustom = findViewById(R.id.fullscreen_custom);
        }

        if (progressBar == null) {
            progressBar = findViewById(R.id.seek_bar);
        }

        if (live == null) {
            live = findViewById(R.id.live);
            if (live != null) {
                live.setTypeface(typeFace);
            }
        }

        // While the live button is visible, the current and end time labels are removed with GONE
        // and liveCustom is shown. Otherwise the times are shown and liveCustom is made INVISIBLE,
        // so it keeps its layout space.
        if (live != null)
        {
            liveCustom = findViewById(R.id.live_custom);
            if (liveCustom != null) {
                if (live.getVisibility() == View.VISIBLE) {
                    if (currentTime != null)
                        currentTime.setVisibility(View.GONE);
                    if (endTime != null)
                        endTime.setVisibility(View.GONE);

                    liveCustom.setVisibility(View.VISIBLE);
                }
                else {
                    if (currentTime != null)
                        currentTime.setVisibility(View.VISIBLE);
                    if (endTime != null)
                        endTime.setVisibility(View.VISIBLE);

                    liveCustom.setVisibility(View.INVISIBLE);
                }
            }
        }

        if (share == null)
        {
            share = findViewById(R.id.share);

            if (share != null)
            {
                share.setTypeface(icons);

                // Only when this flag is true is the button made visible and given the listener;
                // otherwise its visibility is left as the layout set it.
                if (showShareButton == true)
                {
                    share.setVisibility(View.VISIBLE);
                    share.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Pushes onShare with an empty map when the touch is released and
                            // consumes that event; other actions return false, so the button's own
                            // touch handling still gets them.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                WritableNativeMap e = new WritableNativeMap();
                                player.pushEvent("onShare", e);

                                return true;
                            }
                            return false;
                        }
                    });
                }
            }
        }
    }

    /**
     * In landscape, the share button gets a top padding of 24dp converted to pixels; for example,
     * density 2.75 gives (int)(24*2.75) = 66 px. Portrait clears all of its padding.
     */
    public void positionControlsFullscreen(boolean landscape) {
        float scale = this.getContext().getResources().getDisplayMetrics().density;
        if (share != null) {
            if (landscape)
                share.setPadding(0, (int)(24 * scale), 0, 0);
            else
                share.setPadding(0, 0, 0, 0);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches this view, so none pass on to views behind it.
        return true;
    }


}
