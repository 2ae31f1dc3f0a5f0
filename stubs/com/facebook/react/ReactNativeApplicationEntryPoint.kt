// Stand-in for React Native's Android library (not served by the registry): loading React Native
// here means building the application's host, and with it the native modules.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  /**
   * Only reads reactHost, so that the host and its modules get built; React Native's version also
   * loads its native libraries.
   */
  @JvmStatic
  fun loadReactNative(context: Context) {
    (context as? ReactApplication)?.reactHost
  }
}
