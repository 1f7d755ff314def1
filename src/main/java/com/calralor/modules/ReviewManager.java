/*
 * Decides whether JS should show an app review prompt, using state kept in private shared
 * preferences. JS calls requestReview with its launch count, and the callback is invoked only when
 * a prompt is due. recordPrompt stores the time a prompt was shown. dontShowAgain stores an
 * opt-out that stops requestReview from ever invoking the callback again.
 */
package com.calralor.modules;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class ReviewManager extends ReactContextBaseJavaModule {
    private SharedPreferences mPreferences;
    private static final String SHARED_PREFS_NAME = "news-native_review_prefs";
    private static final String PREF_DONT_SHOW_AGAIN = "dont_show_again";
    private static final String PREF_LAST_PROMPT = "last_prompt";
    private static final String TAG = "ReviewManager";
    private static final int PROMPT_FIRST_LAUNCH_COUNT = 10;
    private static final double PROMPT_INTERVAL_DAYS = 120;
    private static final int DONT_SHOW_AGAIN_FLAG = 1;
    /**
     * 86,400,000 ms, which fits in an int.
     */
    private static final int MILLISECONDS_IN_DAY = 1000 * 60 * 60 * 24;


    public ReviewManager(ReactApplicationContext reactContext) {
        super(reactContext);

        mPreferences = reactContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public String getName() {
        return TAG;
    }

    /*javascript passes in the launch count, callback is invoked if the review prompt conditions are met*/
    @ReactMethod
    public void requestReview(int launchCount, Callback callback) {
        // Zero means no prompt has been recorded yet, so the launch-count rule applies instead of
        // the interval.
        long lastPrompt = mPreferences.getLong(PREF_LAST_PROMPT, 0);
        int dontShowAgainSelection = mPreferences.getInt(PREF_DONT_SHOW_AGAIN, 0);

        if (dontShowAgainSelection == DONT_SHOW_AGAIN_FLAG) {
            return;
        }

        if (lastPrompt == 0) {
            // The first prompt needs at least ten launches; a count of 9 does nothing, and 10
            // invokes the callback.
            if (launchCount >= PROMPT_FIRST_LAUNCH_COUNT) {
              callback.invoke();
            }
        } else {
            long now = System.currentTimeMillis();
            long timeDiff = now - lastPrompt;
            // Floating-point division keeps partial days; for example, a prompt recorded 119.5
            // days ago gives 119.5, which is below 120, so nothing fires.
            double daysDiff = timeDiff / (double) MILLISECONDS_IN_DAY;
            if (daysDiff >= PROMPT_INTERVAL_DAYS) {
                callback.invoke();
            }
        }
    }

    @ReactMethod
    public void dontShowAgain() {
        SharedPreferences.Editor editor = mPreferences.edit();

        editor.putInt(PREF_DONT_SHOW_AGAIN, DONT_SHOW_AGAIN_FLAG);
        // commit writes synchronously, so a later requestReview call sees the flag.
        editor.commit();
    }

    @ReactMethod
    public void recordPrompt() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(PREF_LAST_PROMPT, System.currentTimeMillis());
        editor.commit();
    }

}
