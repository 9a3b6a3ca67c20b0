// Stand-in for the app's backend (www.backend.example), which can't be had here. okhttp's MockWebServer
// answers GET http://www.backend.example/msn/001/<name> with the value of <name> as plain text, from
// stubs/backend-values.txt (or the values a test hands in); an unknown name answers 404.
// start() points the JVM's HTTP proxy at it, so that the app's own requests reach it unchanged.
package com.cyrolix.floraflox.stubs

import java.io.File
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class BackendStandIn(
    private val values: Map<String, String> = fileValues(),
) : Dispatcher() {
    private val server = MockWebServer()

    override fun dispatch(request: RecordedRequest): MockResponse {
        // A proxied request names the whole URL in its request line.
        val url = request.requestLine.split(' ')[1].toHttpUrl()
        val value = values[url.pathSegments.last()]
        return if (url.host == "www.backend.example" && url.pathSegments.dropLast(1) == listOf("msn", "001") &&
            value != null
        ) {
            MockResponse().setBody(value)
        } else {
            MockResponse().setResponseCode(404)
        }
    }

    fun start(): BackendStandIn {
        server.dispatcher = this
        server.start()
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port.toString())
        return this
    }

    fun stop() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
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
