/*
 * Starts the application by creating the high-importance "Orders" notification channel and then
 * loading React Native. The React host is built lazily on first access from the autolinked
 * packages plus KotPrintPackage. The channel therefore exists before any JavaScript runs.
 */
package com.wellazo

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Register the app's own modules: KotPrint, BluPrint and OrderAlert.
          add(KotPrintPackage())
        }
    )
  }

  override fun onCreate() {
    super.onCreate()
    createOrderChannel()
    loadReactNative(this)
  }

  private fun createOrderChannel() {
    // Notification channels exist only from Android 8.0 (API 26), so earlier versions skip this
    // step.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val channel = NotificationChannel(
      "wellazo_orders",
      "Orders",
      NotificationManager.IMPORTANCE_HIGH
    ).apply {
      description = "New digital menu orders"
      enableVibration(true)
    }
    // Re-creating the same channel id on later launches keeps the existing channel's importance.
    getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
  }
}
