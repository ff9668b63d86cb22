// The promise that the Expo host hands to a module's function: it keeps the answer, and await() idles
// the main looper until the answer comes, as the module's broadcasts are delivered there.
package expo.modules.escposprinter

import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

class LooperPromise : Promise {
  private val answered = CountDownLatch(1)
  @Volatile private var answer = ""

  override fun resolve(value: Any?) {
    answer = "resolved $value"
    answered.countDown()
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    answer = "rejected $code: $message"
    answered.countDown()
  }

  fun await(): LooperPromise {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
    while (!answered.await(10, TimeUnit.MILLISECONDS)) {
      check(System.nanoTime() < deadline) { "The module did not answer." }
      shadowOf(Looper.getMainLooper()).idle()
    }
    return this
  }

  override fun toString() = answer
}

/** Calls the function registered under [name], as the host does, and hands back its promise. */
fun ModuleDefinition.call(name: String, vararg args: Any?) = LooperPromise().also { call(name, args.toList(), it) }
