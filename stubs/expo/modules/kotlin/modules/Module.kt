// Stand-in for Expo's module DSL, only the forms PosTlsModule uses.
package expo.modules.kotlin.modules

abstract class Module {
  abstract fun definition(): ModuleDefinition
}

@Suppress("UNCHECKED_CAST")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
  var onCreate = {}
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  init { block() }

  fun Name(name: String) { this.name = name }
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun Function(name: String, body: () -> Any?) { functions[name] = { body() } }
  fun <A, B, C> Function(name: String, body: (A, B, C) -> Any?) { functions[name] = { body(it[0] as A, it[1] as B, it[2] as C) } }
  /**
   * Runs at once and returns the result; Expo runs it asynchronously and resolves a promise.
   */
  fun <A, B> AsyncFunction(name: String, body: (A, B) -> Any?) { functions[name] = { body(it[0] as A, it[1] as B) } }

  fun call(name: String, vararg args: Any?) = functions.getValue(name)(args.toList())
}
