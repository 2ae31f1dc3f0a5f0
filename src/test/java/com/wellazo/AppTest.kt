/*
 * Tests MainApplication and MainActivity under Robolectric: the app's notification channel and
 * native modules, the activity's image picker, and the OrderAlert module's repeating ring. Modules
 * are fetched by name from the app's React host, and each call is answered through a TestPromise.
 * The alert tests shadow MediaPlayer with a 250 ms clip and step the main looper's clock to see
 * when it plays, goes quiet and is released.
 */
package com.wellazo

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import com.facebook.react.ReactApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val alert = (app as ReactApplication).reactHost.getNativeModule("OrderAlert") as OrderAlertModule

  @Test
  fun startCreatesOrderChannelAndServesModules() {
    // No activity is built here, so the app itself creates the channel at start.
    val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("wellazo_orders")
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    assertTrue(channel.shouldVibrate())
    val host = (app as ReactApplication).reactHost
    // Each module's getName must equal the name it is looked up by; !! fails the test if a module
    // is missing.
    listOf("KotPrint", "BluPrint", "OrderAlert").forEach { assertEquals(it, host.getNativeModule(it)!!.getName()) }
    assertEquals("Wellazo", app.getString(R.string.app_name))
  }

  @Test
  fun pickImageHandsBackPickedUriOrNullOnCancel() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val picked = mutableListOf<Uri?>()
    val uri = Uri.parse("content://media/picker/0/1")
    // Each call launches one picker. Its result is fed back through the shadow: OK with data gives
    // the Uri, and a cancel gives null.
    activity.pickImage { picked += it }
    val launched = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_OK, Intent().setData(uri))
    activity.pickImage { picked += it }
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    assertEquals(listOf(uri, null), picked)
  }

  private fun startAlert(): MediaPlayer {
    var player: MediaPlayer? = null
    // Every data source gets a 250 ms clip with no preparation delay, so each ring is over long
    // before the next one.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(250, 0) }
    // Catches the player that the module creates, which the test cannot reach otherwise.
    ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
    assertEquals(true, TestPromise().also { alert.start(it) }.await().value)
    assertTrue(player!!.isPlaying)
    return player!!
  }

  @Test
  fun orderAlertRingsEvery10SecondsUntilStopped() {
    val player = startAlert()
    val looper = shadowOf(Looper.getMainLooper())
    // The 250 ms clip has ended within the first second, and the next ring starts 10 s after the
    // first.
    looper.idleFor(Duration.ofSeconds(1))
    assertFalse(player.isPlaying)
    looper.idleFor(Duration.ofSeconds(9))
    assertTrue(player.isPlaying)
    assertEquals(true, TestPromise().also { alert.stop(it) }.await().value)
    // Thirty seconds after stop, no ring has come back and the player has been released.
    looper.idleFor(Duration.ofSeconds(30))
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
  }

  @Test
  fun leavingTheAppSilencesTheAlert() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    val player = startAlert()
    // The pause travels through ReactActivity, its delegate and the React host to the module,
    // which releases the player.
    activity.pause()
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
  }

  @Test
  fun missingToneRejectsAlert() {
    // No media info is set in this test, so the player has no tone to play and start rejects with
    // ALERT.
    assertEquals("ALERT", TestPromise().also { alert.start(it) }.await().code)
  }
}
