// Stand-in for the app's backend (www.backend.example), which can't be had here. okhttp's MockWebServer
// answers GET https://www.backend.example/msn/001/<name> with the value of <name> as plain text, from
// stubs/backend-values.txt (or the values a test hands in); an unknown name answers 404.
// start() points the JVM's HTTPS proxy at it and makes its own certificate the one the JVM trusts, so
// that the app's own requests reach it unchanged.
package com.cyrolix.floraflox.stubs

import java.io.File
import java.security.KeyStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class BackendStandIn(
    private val values: Map<String, String> = fileValues(),
) : Dispatcher() {
    private val server = MockWebServer()
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("www.backend.example").build()

    /** Each connection is a proxy tunnel (CONNECT), then TLS. */
    override fun peek(): MockResponse = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return peek()
        val segments = request.requestUrl!!.pathSegments
        val value = values[segments.last()]
        return if (request.getHeader("Host") == "www.backend.example" && segments.dropLast(1) == listOf("msn", "001") &&
            value != null
        ) {
            MockResponse().setBody(value)
        } else {
            MockResponse().setResponseCode(404)
        }
    }

    fun start(): BackendStandIn {
        server.dispatcher = this
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        server.protocolNegotiationEnabled = false // HTTP/1.1, whose requests name their host in "Host"
        server.start()
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", server.port.toString())
        // The app's client trusts the JVM's trust store: make it hold this certificate alone.
        val password = "stand-in"
        val trustStore = File.createTempFile("backend-stand-in", ".p12").apply { deleteOnExit() }
        val keyStore = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        keyStore.setCertificateEntry("backend", certificate.certificate)
        trustStore.outputStream().use { keyStore.store(it, password.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", password)
        return this
    }

    fun stop() {
        listOf("https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword")
            .forEach(System::clearProperty)
        server.shutdown()
    }

    companion object {
        /** The values of stubs/backend-values.txt, the file a user edits. */
        fun fileValues(): Map<String, String> =
            File("stubs/backend-values.txt").readLines()
                .filter { '=' in it && !it.startsWith("#") }
                .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
    }
}
