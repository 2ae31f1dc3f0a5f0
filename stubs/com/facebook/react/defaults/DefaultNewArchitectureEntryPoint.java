// Stand-in for React Native's Android library (not served by the registry): the new-architecture switch.
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
    /**
     * Always false here, while React Native sets it in load().
     */
    public static final boolean fabricEnabled = false;

    private DefaultNewArchitectureEntryPoint() {
    }
}
