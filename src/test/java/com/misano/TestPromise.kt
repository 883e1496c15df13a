/*
 * Stands in for the JS side of a React Native promise: resolve and each reject go through settle,
 * which records only the first outcome and then releases a one-shot latch. await polls that latch
 * while running the main looper, so main-thread work behind the answer can finish.
 */
package com.misano

import com.facebook.react.bridge.Promise
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/** A Promise as JS holds it: settled once, read back by the test. */
class TestPromise : Promise {
  private val latch = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null
  @Volatile var settledCount = 0

  val isSettled get() = latch.count == 0L
  val resolved get() = isSettled && code == null

  override fun resolve(value: Any?) = settle { this.value = value }
  override fun reject(code: String, message: String?) = settle { this.code = code; this.message = message }
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
  override fun reject(throwable: Throwable) = reject("ERROR", throwable.message)

  private fun settle(block: () -> Unit) {
    // Every call is counted, so a test can detect double settlement; the latch check under the
    // lock keeps the first outcome's values.
    synchronized(this) { settledCount++; if (latch.count > 0) block() }
    latch.countDown()
  }

  /** Waits for a background thread's answer, running the main looper meanwhile. */
  fun await(seconds: Long = 10): TestPromise {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!latch.await(20, TimeUnit.MILLISECONDS)) {
      ShadowLooper.idleMainLooper()
      check(System.currentTimeMillis() < end) { "promise not settled in $seconds s" }
    }
    // A last idle runs whatever was posted to the main thread after the answer arrived.
    ShadowLooper.idleMainLooper()
    return this
  }
}
