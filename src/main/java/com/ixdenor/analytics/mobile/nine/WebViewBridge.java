/*
 * Connects native tracker sessions to JavaScript running in one WebView by turning calls into
 * script strings that are evaluated there. Scripts sent before activate() marks the bridge ready
 * are queued and then replayed in order. Event payloads sent while not ready go to a separate
 * pending list, which flushPending() joins into one script. Two local broadcast receivers drive
 * the bridge: a timer receiver re-sends the device info script until the bridge is ready or 30
 * seconds pass, and a load receiver checks the WebView and each registered session. dispose() sets
 * a flag that makes later evaluation a no-op, then unregisters the receivers and releases the
 * sessions.
 */
package com.ixdenor.analytics.mobile.nine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class WebViewBridge {

    /**
     * Mixed into every character that decode() produces, multiplied by the character's index.
     */
    private static long xorKey = 4441608371144361130L;
    /**
     * Shared table that decode() reads from; each call takes a slice starting at its offset and
     * running for its length.
     */
    private static char[] encodedChars = {};

    private static final long JS_CHECK_TIMER_DURATION = 30000; // In ms.
    /**
     * Caps the pending message list in flushPending(): trimming starts at this size, and one flush
     * joins fewer than this many messages.
     */
    private static final int MAX_PENDING_TRACKERS = 200;

    // Set the first time initialize() runs.
    private boolean checkedJs = false;
    // Set once the WebView has reported a URL.
    private boolean pageLoaded = false;
    // Flag which determines if the WebView is ready to accept javascript messages.
    private final AtomicBoolean isReady = new AtomicBoolean(false);
    // Registered tracker sessions; the values are unused.
    private final Map<TrackerSession, String> trackers;
    // Pending scripts to be evaluated.
    private final List<String> queuedScripts;
    // The WebView that scripts are evaluated in.
    private final WeakReference<WebView> webViewRef;

    /**
     * Retries initialize() on every timer broadcast, so the device info script is sent again until
     * the page can take it.
     */
    private final BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            try {
                initialize();
            } catch (final Exception e) {
                ErrorReporter.reportError(e);
            }
            // Time is measured from construction, not from the first tick. For example, a tick at
            // 31000 ms still runs initialize() once more and then unregisters this receiver.
            final long totalTime = System.currentTimeMillis() - startTime;
            if (totalTime > JS_CHECK_TIMER_DURATION) {
                unregisterTimerReceiver();
            }
        }
    };

    // Script carrying the device info, evaluated by initialize().
    private final String deviceInfoJson;
    // Pending messages to be processed by the Javascript.
    private final LinkedList<String> pendingMessages;
    // TrackMode.
    private final int mode;
    private final long startTime;
    int sentCount = 0;
    boolean sessionStarted = false;
    boolean finished = false;
    private boolean disposed = false;

    /**
     * Errors are reported rather than thrown, so a failing check does not escape the broadcast
     * dispatch.
     */
    private final BroadcastReceiver loadReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            try {
                onLoadEvent();
            } catch (final Exception e) {
                ErrorReporter.reportError(e);
            }
        }
    };

    /**
     * The WebView is held only through a weak reference, so the bridge does not keep it alive.
     * Every use must allow for get() returning null.
     */
    WebViewBridge(final WebView webView, final int mode) throws ErrorReporter {
        webViewRef = new WeakReference<>(webView);
        this.mode = mode;
        pendingMessages = new LinkedList<>();
        queuedScripts = new ArrayList<>();
        // A weak-keyed map, so a session that is no longer referenced elsewhere drops out of the
        // map without being removed.
        trackers = new WeakHashMap<>();
        startTime = System.currentTimeMillis();

        deviceInfoJson = String.format(decode('\u6630', 2151, 0).intern(), buildDeviceInfo());

        // JavaScript is checked before any receiver is registered. If the check throws, nothing is
        // left registered for this bridge.
        requireJavaScript(decode('\u1a69', 10, 2151).intern());
        final IntentFilter timerFilter = new IntentFilter(decode('\ufcbd', 15, 2161).intern());
        final IntentFilter loadFilter = new IntentFilter(decode('\0', 16, 2176).intern());
        LocalBroadcastManager.getInstance(Environment.getContext()).registerReceiver(timerReceiver,
                timerFilter);
        LocalBroadcastManager.getInstance(Environment.getContext()).registerReceiver(loadReceiver,
                loadFilter);
        // Sends the device info once right away; the timer receiver repeats it later.
        initialize();

        TrackerRegistry.getInstance().register(Environment.getContext(), this);
        DebugLog.log(Log.DEBUG, decode('\u802c', 16, 2192).intern(), this, decode('\0', 31, 2208).intern());
    }

    final void registerTracker(final TrackerSession session) {
        DebugLog.log(Log.DEBUG, decode('\u802c', 16, 2192).intern(), this,
                decode('\0', 14, 2239).intern() + session.sessionId);
        // Registering the same session again only overwrites its entry, so each session is held
        // once.
        trackers.put(session, "");
    }

    /**
     * Wraps the data in a template. It is evaluated now if activate() has already run, and
     * otherwise kept in the script queue.
     */
    final void submitScript(final String data) {
        final String script = String.format(decode('\u3a79', 65, 2253).intern(), data);
        if (isReady.get()) {
            evaluateScript(script);
        } else {
            queueScript(script);
        }
    }

    /**
     * Same ready-or-queue path as submitScript(), with a different template.
     */
    final void sendMessage(final String message) {
        DebugLog.log(Log.DEBUG, decode('\u802c', 16, 2192).intern(), this,
                decode('\u9b9f', 25, 2318).intern() + message);
        final String script = String.format(decode('\0', 65, 2343).intern(), message);
        if (isReady.get()) {
            evaluateScript(script);
        } else {
            queueScript(script);
        }
    }

    final void activate() {
        DebugLog.log(Log.DEBUG, decode('\u802c', 16, 2192).intern(), this, decode('\0', 12, 2408).intern());
        // compareAndSet lets only the first call stop the timer and replay the queue. Later calls
        // skip straight to the per-session scripts.
        if (isReady.compareAndSet(false, true)) {
            DebugLog.log(Log.DEBUG, decode('\u802c', 16, 2192).intern(), this, decode('\0', 23, 2420).intern());
            // Stop the retry timer.
            unregisterTimerReceiver();
            // Queued scripts run in the order they were queued. The queue is cleared afterwards so
            // none of them runs twice.
            for (final String queued : queuedScripts) {
                evaluateScript(queued);
            }
            queuedScripts.clear();
        }
        // Runs on every call to activate(), so each session that is active at that time gets its
        // script again.
        for (final Map.Entry<TrackerSession, String> entry : trackers.entrySet()) {
            final TrackerSession session = entry.getKey();
            if (session.isActive()) {
                evaluateScript(String.format(decode('\0', 67, 2443).intern(), session.sessionId));
            }
        }
    }

    /**
     * Throws before any script runs if the WebView is gone or has JavaScript turned off. In that
     * case the session stays registered.
     */
    final void releaseTracker(final TrackerSession session) throws ErrorReporter {
        requireJavaScript(decode('\0', 13, 2510).intern());
        DebugLog.log(Log.DEBUG, decode('\u802c', 16, 2192).intern(), this,
                decode('\u5899', 28, 2523).intern() + session.sessionId);
        // Uses the same per-session template as activate() and onLoadEvent().
        evaluateScript(String.format(decode('\0', 67, 2443).intern(), session.sessionId));
        TrackerRegistry.getInstance().unregister(Environment.getContext(), session);
    }

    /**
     * Does nothing once the bridge is disposed. Cleanup runs even when the JavaScript check fails,
     * and that failure is rethrown only afterwards.
     */
    final void stopTracking(final TrackerSession session) throws ErrorReporter {
        if (!disposed) {
            ErrorReporter lastExc = null;
            try {
                requireJavaScript(decode('\u91a0', 12, 2551).intern());
                try {
                    DebugLog.log(Log.DEBUG, decode('\u802c', 16, 2192).intern(), this,
                            decode('\ub906', 26, 2563).intern() + session.sessionId);
                    // A failure while logging or evaluating is only logged, so cleanup below still
                    // runs.
                    evaluateScript(String.format(decode('\ue778', 67, 2589).intern(), session.sessionId));
                } catch (final Exception e) {
                    DebugLog.logError(decode('\u802c', 16, 2192).intern(), this, decode('\uad74', 25, 2656).intern(), e);
                }
            } catch (final ErrorReporter e) {
                lastExc = e;
            }

            // In DEFERRED mode only this session is released. In every other mode the whole bridge
            // is disposed, which also releases all other sessions.
            if (mode == TrackMode.DEFERRED) {
                releaseSession(session);
            } else {
                dispose();
            }
            // Removed after releaseSession() or dispose(). After dispose() the map is already
            // empty, so this has no effect.
            trackers.remove(session);

            if (lastExc != null) {
                throw lastExc;
            }
        }
    }

    /**
     * Runs from the constructor and from every timer tick. checkedJs makes the first-run log
     * appear only once.
     */
    private void initialize() {
        final LoaderState state = LoaderState.getInstance();
        try {
            // Nothing to do once the loader has reached its loaded phase.
            if (state.phase == LoaderState.LoaderPhase.LOADED) {
                return;
            }
            if (!checkedJs) {
                DebugLog.log(Log.DEBUG, decode('\u802c', 16, 2192).intern(), this, decode('\0', 70, 2681).intern());
                checkedJs = true;
            }
            evaluateScript(deviceInfoJson);

        } catch (final Exception e) {
            DebugLog.logError(decode('\u802c', 16, 2192).intern(), this, decode('\0', 78, 2751).intern(), e);
        }
    }

    /**
     * Returns true or throws; it never returns false. The method name is used only in the log
     * line. It throws one error when the WebView has been collected and another when JavaScript is
     * disabled in its settings.
     */
    private boolean requireJavaScript(final String method) throws ErrorReporter {
        final WebView webView = webViewRef.get();
        if (webView != null) {
            if (!webView.getSettings().getJavaScriptEnabled()) {
                DebugLog.log(Log.ERROR, decode('\u802c', 16, 2192).intern(), this,
                        decode('\u86dd', 54, 3049).intern() + method);
                throw new ErrorReporter(decode('\0', 40, 3103).intern());
            }
            return true;
        }
        DebugLog.log(Log.ERROR, decode('\u802c', 16, 2192).intern(), this,
                decode('\0', 23, 3011).intern() + method);
        throw new ErrorReporter(decode('\0', 15, 3034).intern());
    }

    /**
     * Builds a flat string map of app, ad id and device fields and serializes it with JSONObject.
     * Any exception along the way gives the fixed fallback string instead.
     */
    private String buildDeviceInfo() {
        try {
            final Environment.AppInfo appInfo = Environment.getAppInfo();
            final Environment.AdIdInfo adIdInfo = Environment.getAdIdInfo();

            final Map<String, String> appData = new HashMap<>();

            // Decoded ahead of use; the results are not kept.
            decode('\0', 40, 3143).intern();
            decode('\0', 4, 3183).intern();
            decode('\0', 5, 3187).intern();

            final String appId = appInfo.getAppId();
            final String appName = appInfo.getAppName();
            final String appVersion = appInfo.getAppVersion();
            final String sdkVersion = Integer.toString(Build.VERSION.SDK_INT);
            final String optionalId = Environment.getOptionalId();

            // Each flag picks one of two one-character strings. The mode flag takes the first
            // string for any mode other than ONCE.
            final String modeFlag = (mode != TrackMode.ONCE
                    ? decode('\u2f99', 1, 3193) : decode('\ub54d', 1, 3192)).intern();
            final String testDeviceFlag = (adIdInfo.isTestDevice
                    ? decode('\u2f99', 1, 3193) : decode('\ub54d', 1, 3192)).intern();
            final String limitedFlag = (adIdInfo.isLimited
                    ? decode('\u2f99', 1, 3193) : decode('\ub54d', 1, 3192)).intern();
            // Unlike the other flags, this one takes the first string when debug mode is off.
            final String debugFlag = (!((MoatAnalyticsImpl) MoatAnalytics.getInstance()).isDebugMode()
                    ? decode('\u2f99', 1, 3193) : decode('\ub54d', 1, 3192)).intern();

            appData.put(decode('\u040a', 11, 3194).intern(), decode('\0', 40, 3143).intern());
            appData.put(decode('\0', 7, 3205).intern(), appId);
            appData.put(decode('\0', 9, 3212).intern(), decode('\0', 4, 3183).intern());
            appData.put(decode('\ude79', 7, 3221).intern(), decode('\0', 5, 3187).intern());
            appData.put(decode('\0', 8, 3228).intern(), sdkVersion);
            appData.put(decode('\0', 8, 3236).intern(), modeFlag);
            appData.put(decode('\0', 5, 3244).intern(), appName);
            appData.put(decode('\0', 6, 3249).intern(), appVersion);
            appData.put(decode('\0', 7, 3255).intern(), adIdInfo.adId);
            appData.put(decode('\u6e53', 3, 3262).intern(), adIdInfo.code);
            appData.put(decode('\u84c9', 5, 3265).intern(), String.valueOf(adIdInfo.isEnabled));
            appData.put(decode('\0', 7, 3270).intern(), Build.FINGERPRINT);
            appData.put(decode('\u3416', 10, 3277).intern(), Build.MODEL);
            appData.put(decode('\u311e', 8, 3287).intern(), Build.MANUFACTURER);
            appData.put(decode('\u03f4', 10, 3295).intern(), Build.BRAND);
            appData.put(decode('\u9053', 12, 3305).intern(), Build.PRODUCT);
            appData.put(decode('\0', 9, 3317).intern(), Build.TAGS);
            appData.put(decode('\u4392', 2, 3326).intern(), limitedFlag);
            appData.put(decode('\0', 2, 3328).intern(), testDeviceFlag);
            appData.put(decode('\u05c5', 15, 3330).intern(), debugFlag);

            // The optional id key appears in the JSON only when a value exists. No empty entry is
            // written.
            if (optionalId != null) {
                appData.put(decode('\u0c21', 4, 3345).intern(), optionalId);
            }
            final JSONObject json = new JSONObject(appData);
            return json.toString();
        } catch (final Exception e) {
            // Fall back to the default below.
        }
        return decode('\0', 2, 3349).intern();
    }

    // Sends the pending messages to the WebView in one script, capped in count and length.
    final void flushPending(final String releaseRunScript) throws ErrorReporter {
        DebugLog.log(Log.DEBUG, decode('\u802c', 16, 2192).intern(), this, decode('\u5b2e', 18, 3351).intern());

        // If 200 or more messages are pending, drop part of the queue.
        if (pendingMessages.size() >= MAX_PENDING_TRACKERS) {
            final int MAX_FLUSH = 10;
            // Move the first 10 messages to a temporary list.
            final LinkedList<String> temp = new LinkedList<>();
            for (int i = 0; i < MAX_FLUSH; i++) {
                // addFirst here reverses the order, and the addFirst loop below reverses it again.
                // Together they put the 10 messages back in their original order.
                temp.addFirst(pendingMessages.removeFirst());
            }
            // Drop the messages that follow them.
            final int toFlush = Math.min(Math.min(pendingMessages.size() / MAX_PENDING_TRACKERS,
                    MAX_FLUSH) + MAX_PENDING_TRACKERS, pendingMessages.size());
            for (int i = 0; i < toFlush; i++) {
                pendingMessages.removeFirst();
            }
            // Move back all messages in the temp list.
            for (final String message : temp) {
                pendingMessages.addFirst(message);
            }
        }
        if (!pendingMessages.isEmpty()) {
            final String scriptTemplate = decode('\ue9c8', 32, 3369).intern();
            final StringBuilder messages = new StringBuilder();
            String comma = "";
            // Starting at 1 with the test count < 200 lets at most 199 messages be joined in one
            // flush.
            int count = 1;
            while (!pendingMessages.isEmpty() && count < MAX_PENDING_TRACKERS) {
                count++;
                final String message = pendingMessages.removeFirst();
                // Stop adding once the joined messages would exceed 2000 characters.
                if (messages.length() + message.length() > 2000) {
                    break;
                }
                messages.append(comma);
                messages.append(message);
                // The separator is set only after the first message, so the join has no leading
                // separator.
                comma = decode('\u30bc', 1, 3401).intern();
            }
            // The caller's script fills the first slot of the template and the joined messages
            // fill the second.
            final String script = String.format(scriptTemplate, releaseRunScript, messages.toString());
            evaluateScript(script);
        }
        // Any messages not joined in this flush are discarded, so the list is always empty on
        // return.
        pendingMessages.clear();
    }

    /**
     * A disposed bridge ignores events. When the page is not ready or the WebView is gone, only
     * the JSON is kept and the label is dropped.
     */
    final void sendEvent(final String eventLabel, final JSONObject data) {
        if (disposed) {
            DebugLog.log(Log.DEBUG, decode('\u802c', 16, 2192).intern(), this, decode('\ud243', 34, 3402).intern());
            return;
        }
        final String jsonStrData = data.toString();

        if ((!isReady.get()) || (webViewRef.get() == null)) {
            pendingMessages.add(jsonStrData);
            return;
        }
        final String scriptTemplate = decode('\uc9e5', 32, 3436).intern();
        final String script = String.format(scriptTemplate, eventLabel, jsonStrData);
        evaluateScript(script);
    }

    private void queueScript(final String script) {
        // At 50 queued scripts the oldest 25 are dropped before adding, so the queue holds at most
        // 50 and falls to 26 after a trim.
        if (queuedScripts.size() >= 50) {
            queuedScripts.subList(0, 25).clear();
        }
        queuedScripts.add(script);
    }

    /**
     * Every script path ends here, so the disposed flag blocks every evaluation. A collected
     * WebView makes this a silent no-op.
     */
    private void evaluateScript(final String script) {
        if (disposed) {
            DebugLog.log(Log.DEBUG, decode('\u802c', 16, 2192).intern(), this, decode('\u44e1', 30, 3468).intern());
            return;
        }
        if (webViewRef.get() != null) {
            DebugLog.logScript(decode('\u802c', 16, 2192).intern(), this, script);
            // Below Android O the script string is handed to loadUrl. From O on it goes to
            // evaluateJavascript with no result callback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                webViewRef.get().loadUrl(script);
            } else {
                webViewRef.get().evaluateJavascript(script, null);
            }
        }
    }

    private void unregisterTimerReceiver() {
        DebugLog.log(Log.DEBUG, decode('\u802c', 16, 2192).intern(), this, decode('\0', 32, 3498).intern());
        // Also takes the bridge out of TrackerRegistry's bridge list, so activate() and dispose()
        // both end that registration.
        TrackerRegistry.getInstance().unregisterBridge(this);
        LocalBroadcastManager.getInstance(Environment.getContext()).unregisterReceiver(timerReceiver);
    }

    private void releaseSession(final TrackerSession session) {
        DebugLog.log(Log.DEBUG, decode('\u802c', 16, 2192).intern(), this, decode('\0', 25, 3530).intern());
        // A null session only produces the log line.
        if (session == null) {
            return;
        }
        TrackerRegistry.getInstance().releaseSession(session);
    }

    final void dispose() {
        DebugLog.log(Log.DEBUG, decode('\u802c', 16, 2192).intern(), this, decode('\u85de', 11, 3555).intern());
        // Set first so that any script sent during or after teardown is ignored by
        // evaluateScript().
        disposed = true;
        unregisterTimerReceiver();
        for (final Map.Entry<TrackerSession, String> entry : trackers.entrySet()) {
            releaseSession(entry.getKey());
        }
        trackers.clear();
        LocalBroadcastManager.getInstance(Environment.getContext()).unregisterReceiver(loadReceiver);
    }

    /**
     * Runs dispose() when the bridge is collected, so receivers and sessions are released even if
     * dispose() was never called.
     */
    @Override
    protected final void finalize() throws Throwable {
        try {
            super.finalize();
            DebugLog.log(Log.DEBUG, decode('\u802c', 16, 2192).intern(), this, decode('\udbfc', 8, 3566).intern());
            dispose();
        } catch (final Exception e) {
            ErrorReporter.reportError(e);
        }
    }

    // Handles the load broadcast; any failure disposes of the bridge.
    private void onLoadEvent() throws ErrorReporter {
        try {
            // Once the loader has reached its loaded phase, load broadcasts are ignored, as in
            // initialize().
            if (LoaderState.getInstance().phase == LoaderState.LoaderPhase.LOADED) {
                return;
            }
            if (disposed) {
                DebugLog.log(Log.DEBUG, decode('\u802c', 16, 2192).intern(), this, decode('\u14e5', 35, 2829).intern());
                return;
            }
            // The bridge is torn down when the WebView has been collected, or when it once
            // reported a URL and now reports none.
            if (webViewRef.get() == null || (pageLoaded && webViewRef.get().getUrl() == null)) {
                DebugLog.log(Log.DEBUG, decode('\u802c', 16, 2192).intern(), this,
                        decode('\u333d', 19, 2864).intern()
                                + (webViewRef.get() == null ? "" : decode('\0', 17, 2883).intern())
                                + decode('\0', 24, 2900).intern());
                dispose();
                return;
            }
            // Records the first URL, which arms the "URL gone" check above for later broadcasts.
            if (webViewRef.get().getUrl() != null) {
                pageLoaded = true;
            }
            // A copy, as stopTracking removes sessions from the map or clears it.
            for (final Map.Entry<TrackerSession, String> entry : new ArrayList<>(trackers.entrySet())) {
                final TrackerSession session = entry.getKey();
                // A session with no pending data is stopped unless it is deferred. Deferred
                // sessions fall through to the active check below.
                if (session == null || session.getPendingData() == null) {
                    DebugLog.log(Log.DEBUG, decode('\u802c', 16, 2192).intern(), this, decode('\0', 22, 2924).intern());
                    if (session == null || !session.deferred) {
                        stopTracking(session);
                        continue;
                    }
                }
                if (session.isActive()) {
                    // Until activate() runs, each broadcast re-sends the per-session script for
                    // every active session.
                    if (!isReady.get()) {
                        evaluateScript(String.format(decode('\0', 67, 2443).intern(), session.sessionId));
                    }
                    final String sessionStatus = String.format(decode('\ua0a0', 65, 2946).intern(),
                            session.getState());
                    // Unlike evaluateScript(), this call is neither guarded by the disposed flag
                    // nor given a version branch. The result goes to a JavaScriptValueCallback for
                    // this bridge.
                    webViewRef.get().evaluateJavascript(sessionStatus,
                            new JavaScriptValueCallback(this));
                }
            }
        } catch (final Exception e) {
            ErrorReporter.reportError(e);
            dispose();
        }
    }

    // Decodes an obfuscated string from the shared character table.
    private static String decode(final char key, final int length, final int offset) {
        // Each output character is table[offset + i] XOR (i * xorKey) XOR key, truncated to 16
        // bits by the char cast. Index 0 therefore uses only the table entry and the key.
        final char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (encodedChars[offset + i] ^ i * xorKey ^ key);
        }
        return new String(chars);
    }

    /**
     * Plain int constants rather than an enum: ONCE is 1, DEFERRED is 2 and ALWAYS is 3. The mode
     * field holds one of these values.
     */
    static final class TrackMode {
        public final static int DEFERRED;
        public final static int ALWAYS;
        public final static int ONCE;
        private final static int[] ALL_MODES;

        static {
            DEFERRED = 2;
            ALWAYS = 3;
            ONCE = 1;
            ALL_MODES = new int[]{1, 2, 3};
        }

        public static int[] values() {
            // Returns a copy, so callers cannot change the shared array.
            return ALL_MODES.clone();
        }

        protected TrackMode() {
        }
    }
}
