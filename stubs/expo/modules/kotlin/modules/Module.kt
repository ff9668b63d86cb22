// Stands in for the Expo modules host (expo-modules-core): only the members that the module calls,
// and call(), through which the host runs a registered function by name.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  /** Set by the host when it creates the module. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(body: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  private val functions = mutableMapOf<String, (List<Any?>) -> Unit>()

  init {
    body()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun <P0> AsyncFunction(name: String, body: (P0) -> Unit) {
    functions[name] = { args -> body(args[0] as P0) }
  }

  fun <P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> Unit) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as P2) }
  }

  fun <P0, P1, P2, P3> AsyncFunction(name: String, body: (P0, P1, P2, P3) -> Unit) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3) }
  }

  /** Runs the function registered under [name] with [args], the promise last. */
  fun call(name: String, args: List<Any?>, promise: Promise) {
    val function = functions[name] ?: throw IllegalArgumentException("No function $name")
    function(args + promise)
  }
}
