/*
 * Starts the analytics SDK for the whole application and builds custom trackers from a plugin that
 * carries the fixed partner code; the two methods share no state in this class.
 */
package com.calralor.tracking;

import android.app.Application;

import com.ixdenor.analytics.mobile.nine.IMAMoatPlugin;
import com.ixdenor.analytics.mobile.nine.IMATrackerManager;
import com.ixdenor.analytics.mobile.nine.MoatAnalytics;
import com.ixdenor.analytics.mobile.nine.MoatFactory;
import com.ixdenor.analytics.mobile.nine.MoatOptions;

public class MoatManager {
    private static final String PARTNER_CODE = "YOUR_MOAT_PARTNER_CODE";

    public static void initTracking(Application application){
        // The options object is handed over as constructed, so every option keeps its default
        // value.
        MoatOptions options = new MoatOptions();
        MoatAnalytics.getInstance().start(options, application);
    }

    public static IMATrackerManager createTracker(){
        return MoatFactory.create().createCustomTracker(new IMAMoatPlugin(PARTNER_CODE));
    }
}
