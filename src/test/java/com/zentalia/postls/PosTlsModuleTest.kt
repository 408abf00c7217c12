/*
 * Checks pinning end to end against a MockWebServer that serves one self-signed certificate naming
 * only localhost, driving the module through its call interface and the two React Native clients.
 * Each test builds a new module and server, but the pin lives in the PinnedTls singleton, so each
 * test sets the pin it needs.
 */
package com.zentalia.postls

import com.facebook.react.modules.network.NetworkingModule
import com.facebook.react.modules.websocket.WebSocketModule
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.SECONDS
import javax.net.ssl.SSLException
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString.Companion.toByteString
import org.junit.Assert.*
import org.junit.Test

class PosTlsModuleTest {
  private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
  private val sha256 = certificate.certificate.encoded.toByteString().sha256().hex()
  private val server = MockWebServer().apply {
    useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
  }
  private val module = PosTlsModule().definition().also { it.onCreate() }

  private fun pin(host: String, port: Int = server.port, sha256: String = this.sha256) =
    module.call("setPinnedServer", host, port, sha256)

  private fun request(host: String) = Request.Builder().url("https://$host:${server.port}/").build()

  private fun get(host: String): Int {
    server.enqueue(MockResponse())
    return NetworkingModule.client().newCall(request(host)).execute().use { it.code }
  }

  @Test fun probeReturnsTheFingerprint() = assertEquals(sha256, module.call("probe", "localhost", server.port))

  @Test fun setGetAndClearThePin() {
    pin("localhost")
    assertEquals(mapOf("host" to "localhost", "port" to server.port, "sha256" to sha256), module.call("getPinnedServer"))
    module.call("clearPinnedServer")
    assertNull(module.call("getPinnedServer"))
  }

  @Test fun httpAcceptsThePinnedServerAlone() {
    pin("localhost")
    assertEquals(200, get("localhost"))
    module.call("clearPinnedServer")
    // Relies on clearing having dropped the session cached by the previous request, since a
    // resumed session would skip the trust check.
    assertThrows(SSLException::class.java) { get("localhost") }
    pin("127.0.0.1")
    assertEquals(200, get("127.0.0.1")) // not named in the certificate
    pin("127.0.0.1", sha256 = "0".repeat(64))
    // A wrong fingerprint falls back to the system check, which rejects the self-signed
    // certificate.
    assertThrows(SSLException::class.java) { get("127.0.0.1") }
    pin("127.0.0.1", server.port + 1)
    // The fingerprint matches but the port does not, so the hostname verifier rejects it, and
    // SSLPeerUnverifiedException is an SSLException.
    assertThrows(SSLException::class.java) { get("127.0.0.1") }
  }

  @Test fun webSocketOpensToThePinnedServer() {
    pin("localhost")
    server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {}))
    val opened = CompletableFuture<Int>()
    WebSocketModule.client().newWebSocket(request("localhost"), object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) { opened.complete(response.code) }
    })
    // 101 is the upgrade response; the listener has no onFailure, so a refused handshake shows as
    // a timeout after five seconds.
    assertEquals(101, opened.get(5, SECONDS))
  }
}
