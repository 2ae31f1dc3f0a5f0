// Stand-in for React Native's Android library (not served by the registry): the application context
// that the native modules share, with the current activity and the lifecycle listeners.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.concurrent.CopyOnWriteArraySet;

public class ReactApplicationContext extends ContextWrapper {
    private final CopyOnWriteArraySet<LifecycleEventListener> listeners = new CopyOnWriteArraySet<>();
    private volatile Activity currentActivity;

    public ReactApplicationContext(Context context) {
        super(context);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Only stores the listener in this stub, while React Native's context also calls onHostResume
     * at once if the host is already resumed.
     */
    public void addLifecycleEventListener(LifecycleEventListener listener) {
        listeners.add(listener);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        for (LifecycleEventListener listener : listeners) listener.onHostResume();
    }

    public void onHostPause(Activity activity) {
        for (LifecycleEventListener listener : listeners) listener.onHostPause();
    }

    public void onHostDestroy(Activity activity) {
        if (currentActivity == activity) currentActivity = null;
        for (LifecycleEventListener listener : listeners) listener.onHostDestroy();
    }
}
