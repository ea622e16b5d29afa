/*
 * Sends GET and POST requests through HttpURLConnection and maps JSON with the given Gson
 * instance; non-2xx answers become an IOException.
 */
package com.obnenor.gandalf.network

import com.obnenor.gandalf.utils.extensions.parseJsonString
import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Blocking JSON requests; callers run them off the main thread.
 */
internal class HttpClient(private val gson: Gson) {

    /**
     * Parse errors from Gson also reach the caller.
     */
    fun <T> get(url: String, classOfT: Class<T>): T = gson.parseJsonString(request(url, "GET", null), classOfT)

    /**
     * The answer body is read and dropped.
     */
    fun post(url: String, body: Any) {
        request(url, "POST", gson.toJson(body))
    }

    private fun request(url: String, method: String, body: String?): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            body?.also {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Kotlin's toByteArray() encodes the body as UTF-8.
                connection.outputStream.use { stream -> stream.write(it.toByteArray()) }
            }
            // Reading responseCode sends the request; 200 to 299 passes, and any other code
            // throws.
            if (connection.responseCode !in 200..299) {
                throw IOException("$method $url answered ${connection.responseCode}")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on success and on every throw.
            connection.disconnect()
        }
    }
}
