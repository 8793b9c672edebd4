// Stand-in for the Expo modules runtime (expo.modules.kotlin.modules): Module, its definition DSL
// (Name, Events, Function, AsyncFunction) and ModuleHost, the JS host's side that binds a module to
// a React context, calls its functions by name with JS's arguments and receives its events.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
  internal var host: ModuleHost? = null

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) {
    val host = host ?: throw IllegalStateException("module is not bound to a host")
    host.deliver(name, body)
  }
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, (List<Any?>) -> Any?>,
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val events = ArrayList<String>()
  private val functions = LinkedHashMap<String, (List<Any?>) -> Any?>()

  fun Name(name: String) { this.name = name }

  fun Events(vararg names: String) { events += names }

  // A body takes no argument or one; JS's argument reaches it as it was passed, and a value of
  // another type than the body declares fails the call with ClassCastException.
  @Suppress("UNCHECKED_CAST")
  fun <R> Function(name: String, body: kotlin.Function<R>) {
    functions[name] = when (body) {
      is Function0<*> -> { args -> noArgs(name, args); body() }
      is Function1<*, *> -> { args -> (body as (Any?) -> R)(oneArg(name, args)) }
      else -> throw IllegalArgumentException("$name: a body takes at most one argument")
    }
  }

  // The host resolves the JS promise with the body's result; here the body runs on the caller's
  // thread and the result is returned.
  fun <R> AsyncFunction(name: String, body: kotlin.Function<R>) = Function(name, body)

  fun noArgs(name: String, args: List<Any?>) =
    require(args.isEmpty()) { "$name takes no arguments, got ${args.size}" }

  fun oneArg(name: String, args: List<Any?>): Any? {
    require(args.size == 1) { "$name takes 1 argument, got ${args.size}" }
    return args[0]
  }

  fun build() = ModuleDefinitionData(name, events.toList(), functions.toMap())
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

class ModuleHost(
  private val module: Module,
  reactContext: android.content.Context?,
  private val onEvent: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  private val definition: ModuleDefinitionData

  init {
    module.appContext = AppContext(reactContext)
    module.host = this
    definition = module.definition()
  }

  val name: String get() = definition.name

  fun call(function: String, vararg args: Any?): Any? {
    val body = definition.functions[function]
      ?: throw IllegalArgumentException("${definition.name} has no function $function")
    return body(args.toList())
  }

  internal fun deliver(event: String, body: Map<String, Any?>) {
    require(event in definition.events) { "${definition.name} does not declare event $event" }
    onEvent(event, body)
  }
}
