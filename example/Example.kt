// Plays the Expo host for PosTlsModule: see the README.
import com.facebook.react.modules.network.NetworkingModule
import com.zentalia.postls.PosTlsModule
import okhttp3.Request

fun main(args: Array<String>) {
  // Arguments: host, port and an optional fingerprint.
  val (host, port) = args[0] to args[1].toInt()
  val module = PosTlsModule().definition().also { it.onCreate() }
  val sha256 = module.call("probe", host, port).also(::println) as String
  // Without a third argument the server is pinned to whatever certificate the probe just saw.
  module.call("setPinnedServer", host, port, args.getOrElse(2) { sha256 })
  println(module.call("getPinnedServer"))
  val get = NetworkingModule.client().newCall(Request.Builder().url("https://$host:$port/").build())
  // Prints the status code, or the exception if the handshake is refused.
  println(runCatching { get.execute().use { it.code } }.getOrElse { it })
  module.call("clearPinnedServer")
  println(module.call("getPinnedServer"))
}
