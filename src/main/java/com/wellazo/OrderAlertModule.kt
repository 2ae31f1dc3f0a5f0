/*
 * Plays the order alert: start creates a MediaPlayer for the bundled notification tone and plays
 * it at once. It then replays the tone every 10 seconds through a main-thread Handler until stop
 * is called or the host pauses or is destroyed. Player and handler work runs on the main thread.
 * stopInternal both cancels the repeat and releases the player.
 */
package com.wellazo

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

class OrderAlertModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), LifecycleEventListener {
  /**
   * A main-looper handler, so the repeating runnable runs on the UI thread alongside start and
   * stop.
   */
  private val handler = Handler(Looper.getMainLooper())

  @Volatile
  private var player: MediaPlayer? = null

  private val keepRinging = object : Runnable {
    override fun run() {
      // Replay the tone every 10 seconds until stopped.
      playTone()
      handler.postDelayed(this, 10_000L)
    }
  }

  init {
    // Registered so that onHostPause and onHostDestroy can end the alert.
    reactContext.addLifecycleEventListener(this)
  }

  override fun getName(): String = "OrderAlert"

  override fun onHostResume() = Unit

  override fun onHostPause() = stopInternal()

  override fun onHostDestroy() = stopInternal()

  @ReactMethod
  fun start(promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        // Any earlier alert is stopped first, so repeated start calls never leave two players or
        // two repeat chains running.
        stopInternal()
        // The attributes go in before the player is prepared: set on a prepared player, they
        // would not apply.
        val created = MediaPlayer.create(
          reactApplicationContext,
          R.raw.notification,
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build(),
          AudioManager.AUDIO_SESSION_ID_GENERATE
        )
        if (created == null) {
          promise.reject("ALERT", "Notification tone is missing.")
          return@runOnUiThread
        }
        // Rewinds after each playback ends, so the next replay starts from the beginning.
        created.setOnCompletionListener {
          try {
            it.seekTo(0)
          } catch (_: Exception) {
          }
        }
        player = created
        playTone()
        // Example: a start at 0 s plays the tone, then keepRinging plays it at 10 s, 20 s and so
        // on, each run scheduling the next.
        handler.postDelayed(keepRinging, 10_000L)
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("ALERT", error.message ?: "Could not start order alert.")
      }
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    UiThreadUtil.runOnUiThread {
      stopInternal()
      promise.resolve(true)
    }
  }

  private fun playTone() {
    player?.let {
      try {
        // A tone still playing is paused and rewound, so a long tone restarts instead of
        // overlapping.
        if (it.isPlaying) it.pause()
        it.seekTo(0)
        it.start()
      } catch (_: Exception) {
      }
    }
  }

  private fun stopInternal() {
    // Cancelling the repeat first means no pending run fires afterwards; player errors are
    // ignored, and the field is cleared regardless.
    handler.removeCallbacks(keepRinging)
    try {
      player?.setOnCompletionListener(null)
      if (player?.isPlaying == true) player?.stop()
      player?.release()
    } catch (_: Exception) {
    }
    player = null
  }
}
