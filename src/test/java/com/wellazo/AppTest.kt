package com.wellazo

import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import com.facebook.react.ReactApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication

  @Test
  fun startCreatesOrderChannelAndServesModules() {
    val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("wellazo_orders")
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    assertTrue(channel.shouldVibrate())
    val host = (app as ReactApplication).reactHost
    listOf("KotPrint", "BluPrint", "OrderAlert").forEach { assertEquals(it, host.getNativeModule(it)!!.getName()) }
    assertEquals("Wellazo", app.getString(R.string.app_name))
  }
}
