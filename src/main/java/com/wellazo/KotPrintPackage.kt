/*
 * Gives React Native three native modules, each built on the given application context, and no
 * view managers.
 */
package com.wellazo

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * The app's own native modules, which MainApplication adds to the autolinked packages.
 */
class KotPrintPackage : ReactPackage {
  /**
   * Every call creates new instances, one of each module.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(KotPrintModule(reactContext), BluPrintModule(reactContext), OrderAlertModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
