// Stand-in for React Native's Android library (not served by the registry): the host activity's lifecycle.
package com.facebook.react.bridge;

public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
