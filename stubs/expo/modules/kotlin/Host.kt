// Stands in for the Expo modules host (expo-modules-core): only the members that the module calls.
package expo.modules.kotlin

import android.content.Context

/** What the host hands a module: the Android context that it works in. */
class AppContext(val reactContext: Context?)

/** The answer to an AsyncFunction, handed in by the host as its last argument. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
