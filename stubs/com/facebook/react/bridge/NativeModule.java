// Stand-in for React Native's Android library (not served by the registry): a module the JavaScript reaches by name.
package com.facebook.react.bridge;

public interface NativeModule {
    /**
     * Only getName here; React Native's NativeModule also declares initialize and invalidate.
     */
    String getName();
}
