// Stand-in for React Native's Android library (not served by the registry): a JavaScript object passed in.
package com.facebook.react.bridge;

/**
 * Offers only string, int and boolean getters.
 */
public interface ReadableMap {
    boolean hasKey(String name);

    boolean isNull(String name);

    String getString(String name);

    int getInt(String name);

    boolean getBoolean(String name);
}
