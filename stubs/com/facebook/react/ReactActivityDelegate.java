// Stand-in for React Native's Android library (not served by the registry): passes an activity's
// lifecycle to the application's React host.
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
    private final Activity activity;
    /**
     * Stored but never used in this stub; React Native's delegate starts this component.
     */
    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    private ReactHost getReactHost() {
        return ((ReactApplication) activity.getApplication()).getReactHost();
    }

    public void onResume() {
        getReactHost().onHostResume(activity);
    }

    public void onPause() {
        getReactHost().onHostPause(activity);
    }

    public void onDestroy() {
        getReactHost().onHostDestroy(activity);
    }
}
