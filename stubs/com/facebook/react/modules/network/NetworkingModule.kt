// Stand-in for React Native's networking module.
package com.facebook.react.modules.network

import okhttp3.OkHttpClient

interface CustomClientBuilder {
  fun apply(builder: OkHttpClient.Builder)
}

object NetworkingModule {
  private var customClientBuilder: CustomClientBuilder? = null

  fun setCustomClientBuilder(builder: CustomClientBuilder?) { customClientBuilder = builder }
  /**
   * Applies the builder on every call; React Native applies it once, when the module is created.
   */
  fun client(): OkHttpClient = OkHttpClient.Builder().also { customClientBuilder?.apply(it) }.build()
}
