package com.zentalia.postls

import com.facebook.react.modules.network.CustomClientBuilder
import com.facebook.react.modules.network.NetworkingModule
import com.facebook.react.modules.websocket.WebSocketModule
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import okhttp3.OkHttpClient

/**
 * Exposes TLS-pinning controls for React Native's HTTP and WebSocket clients to JS.
 *
 * `probe` is handed a host:port and delegates to [PinnedTls.probe];
 * `setPinnedServer`, `clearPinnedServer` and `getPinnedServer` manage the stored pin.
 */
class PosTlsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PosTls")

    OnCreate {
      // One builder shared by the HTTP and WebSocket modules; it routes their
      // OkHttp client setup through PinnedTls.
      val builder = object : CustomClientBuilder {
        override fun apply(b: OkHttpClient.Builder) {
          PinnedTls.apply(b)
        }
      }
      // Registration happens when this module is created, so the builder can only shape OkHttp
      // clients that these modules build after that point.
      NetworkingModule.setCustomClientBuilder(builder)
      WebSocketModule.setCustomClientBuilder(builder)
    }

    // As an AsyncFunction this hands JS a Promise that settles with the probe's result or rejects
    // if it throws, while the pin functions below return synchronously.
    AsyncFunction("probe") { host: String, port: Int ->
      PinnedTls.probe(host, port)
    }

    Function("setPinnedServer") { host: String, port: Int, sha256: String ->
      PinnedTls.setPin(host, port, sha256)
    }

    Function("clearPinnedServer") {
      PinnedTls.clear()
    }

    // The currently pinned server as a host/port/sha256 map, or null.
    Function("getPinnedServer") {
      PinnedTls.current()?.let { pin ->
        mapOf("host" to pin.host, "port" to pin.port, "sha256" to pin.sha256)
      }
    }
  }
}
