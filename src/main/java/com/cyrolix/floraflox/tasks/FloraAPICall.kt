/*
 * Performs a blocking HTTP GET on the given url with OkHttp and returns the body as text; any
 * exception is printed and the literal "error" is returned instead.
 */
package com.cyrolix.floraflox.tasks

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.Callable
import java.util.stream.Collectors
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class FloraAPICall(private val url: String): Callable<String> {

    override fun call(): String {
        try {
            val client: OkHttpClient = OkHttpClient().newBuilder().build()
            val request: Request = Request.Builder().url(url).method("GET", null).build()
            val response: Response = client.newCall(request).execute()
            // use closes the response after reading; the lines are joined with "\n", so a trailing
            // newline is dropped.
            return response.use {
                BufferedReader(InputStreamReader(response.body?.byteStream()))
                    .lines()
                    .collect(Collectors.joining("\n"))
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return "error"
    }
}
