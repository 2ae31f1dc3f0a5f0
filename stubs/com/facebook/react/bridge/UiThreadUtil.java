// Stand-in for React Native's Android library (not served by the registry): runs work on the main looper.
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

/**
 * Lacks React Native's isOnUiThread and assertOnUiThread.
 */
public final class UiThreadUtil {
    private UiThreadUtil() {
    }

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
