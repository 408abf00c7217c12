/*
 * Pins one host and port to one server certificate, named by the lowercase hex SHA-256 of its DER
 * encoding, while other servers keep the platform's checks. The trust manager passes the pinned
 * certificate for any server, and the hostname verifier that apply installs then limits it to the
 * pinned host and port. Every configured client shares one SSLContext, and the pin is read at each
 * handshake, so a change reaches clients already built.
 */
package com.zentalia.postls

import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.internal.tls.OkHostnameVerifier
import okio.ByteString.Companion.toByteString

object PinnedTls {
  class Pin(val host: String, val port: Int, val sha256: String)

  @Volatile private var pin: Pin? = null

  private val system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    .apply { init(null as KeyStore?) }.trustManagers[0] as X509TrustManager
  private val trust = Trust { sha256(it) == pin?.sha256 }
  private val context = contextOf(trust)

  fun setPin(host: String, port: Int, sha256: String) = forget { pin = Pin(host, port, sha256) }
  fun clear() = forget { pin = null }
  fun current() = pin

  /**
   * Trusts any certificate so that an unknown server's fingerprint can be read, and its own
   * context keeps these sessions out of the pinned cache.
   */
  fun probe(host: String, port: Int) =
    (contextOf(Trust { true }).socketFactory.createSocket(host, port) as SSLSocket).use {
      it.startHandshake()
      sha256(it.session.peerCertificates[0])
    }

  fun apply(builder: OkHttpClient.Builder) {
    builder.sslSocketFactory(context.socketFactory, trust).hostnameVerifier { host, session ->
      // At the pinned host and port only the pinned certificate passes, and it passes nowhere else.
      val pin = pin
      val here = pin?.host == session.peerHost && pin?.port == session.peerPort
      if (sha256(session.peerCertificates[0]) == pin?.sha256) here else !here && OkHostnameVerifier.verify(host, session)
    }
  }

  // A resumed session skips the trust check, so a pin change drops the old sessions.
  private fun forget(change: () -> Unit) {
    // Changing the pin first means a handshake that races the invalidation is already checked
    // against the new pin.
    change()
    context.clientSessionContext.run { ids.toList().forEach { getSession(it)?.invalidate() } }
  }

  private fun sha256(cert: Certificate) = cert.encoded.toByteString().sha256().hex()

  private fun contextOf(trust: Trust) = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }

  // The system's trust, but for a certificate that [accepts] passes.
  private class Trust(val accepts: (Certificate) -> Boolean) : X509TrustManager by system {
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
      if (!accepts(chain[0])) system.checkServerTrusted(chain, authType)
    }
  }
}
