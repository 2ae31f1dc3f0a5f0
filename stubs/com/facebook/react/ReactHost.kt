// Stand-in for React Native's Android library (not served by the registry): the host that owns the
// one ReactApplicationContext, creates every package's native modules and passes activity lifecycle on.
package com.facebook.react

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class ReactHost(context: Context, packages: List<ReactPackage>) {
  val currentReactContext = ReactApplicationContext(context)
  /**
   * The modules are built as soon as the host is made; React Native creates them only once its
   * instance starts.
   */
  private val modules = packages.flatMap { it.createNativeModules(currentReactContext) }

  /** The native module that the JavaScript reaches as [name], or null. */
  fun getNativeModule(name: String): NativeModule? = modules.firstOrNull { it.getName() == name }

  fun onHostResume(activity: Activity) = currentReactContext.onHostResume(activity)

  fun onHostPause(activity: Activity) = currentReactContext.onHostPause(activity)

  fun onHostDestroy(activity: Activity) = currentReactContext.onHostDestroy(activity)
}
