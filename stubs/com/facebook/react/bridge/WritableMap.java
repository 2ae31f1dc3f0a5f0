// Stand-in for React Native's Android library (not served by the registry): a JavaScript object being built.
package com.facebook.react.bridge;

/**
 * Lacks putNull, putDouble, putMap and putArray.
 */
public interface WritableMap extends ReadableMap {
    void putString(String key, String value);

    void putInt(String key, int value);

    void putBoolean(String key, boolean value);
}
