/*
 * Lets tests call native module methods as the JavaScript would and wait for the answer.
 * TestPromise records a resolve or reject and releases a latch. await and idleUntil poll while
 * running the main looper, because answers that the modules post there would otherwise never reach
 * the test thread.
 */
package com.wellazo

import android.os.Looper
import com.facebook.react.bridge.Promise
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A promise as the JavaScript side sees it: one answer, awaited while the main looper runs. */
class TestPromise : Promise {
  private val done = CountDownLatch(1)
  /**
   * Volatile because the answer may be set on a different thread from the one awaiting it.
   */
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    done.countDown()
  }

  override fun reject(code: String, message: String) {
    this.code = code
    this.message = message
    done.countDown()
  }

  /** Waits for the answer, running main-looper posts meanwhile; fails after [seconds]. */
  fun await(seconds: Long = 20): TestPromise {
    // Each poll waits at most 10 ms for the latch, so looper posts keep running between polls.
    idleUntil(seconds) { done.await(10, TimeUnit.MILLISECONDS) }
    return this
  }
}

/** Runs main-looper posts until [done] holds; fails after [seconds]. */
fun idleUntil(seconds: Long = 10, done: () -> Boolean) {
  val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
  while (!done()) {
    check(System.nanoTime() < end) { "timed out" }
    Thread.sleep(5)
    shadowOf(Looper.getMainLooper()).idle()
  }
}
