// Stand-in for React Native's Android library (not served by the registry): the answer to one JavaScript call.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    /**
     * The only reject form in this stub; React Native's Promise also has forms that take a
     * Throwable.
     */
    void reject(String code, String message);
}
