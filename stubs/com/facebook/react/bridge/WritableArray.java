// Stand-in for React Native's Android library (not served by the registry): a JavaScript array handed back.
package com.facebook.react.bridge;

/**
 * Lacks pushInt, pushMap and pushNull.
 */
public interface WritableArray {
    void pushString(String value);

    int size();

    String getString(int index);
}
