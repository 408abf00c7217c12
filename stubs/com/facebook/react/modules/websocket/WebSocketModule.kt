// Stand-in for React Native's WebSocket module.
package com.facebook.react.modules.websocket

import com.facebook.react.modules.network.CustomClientBuilder
import okhttp3.OkHttpClient

object WebSocketModule {
  private var customClientBuilder: CustomClientBuilder? = null

  fun setCustomClientBuilder(builder: CustomClientBuilder?) { customClientBuilder = builder }
  /**
   * Default timeouts here; React Native's WebSocketModule sets connect, write and read timeouts.
   */
  fun client(): OkHttpClient = OkHttpClient.Builder().also { customClientBuilder?.apply(it) }.build()
}
