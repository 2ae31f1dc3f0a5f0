// Stand-in for React Native's Android library (not served by the registry): a view manager, only as a type.
package com.facebook.react.uimanager;

/**
 * Empty, unlike React Native's class.
 */
public abstract class ViewManager<T, C> {
}
