/*
 * Starts an HTTP server for the tests that serves the config text held in `config` and records
 * each posted event as parsed JSON. Tests can swap `config` at any time and read `events`,
 * `fetches` and `url`; `stop` shuts the server down.
 */
package com.obnenor.gandalf

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The tests' config and event server on 127.0.0.1: answers [config] (404 while it is null) and
 * keeps each posted event.
 */
class TestServer(@Volatile var config: String?) {
    val events = CopyOnWriteArrayList<JsonObject>()
    @Volatile
    var fetches = 0
    /**
     * Port 0 lets the system pick a free port, and `url` reads back the port that was actually
     * bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/config/game") { exchange ->
            fetches++
            val body = config?.toByteArray()
            // A length of -1 sends the 404 with no body at all.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.also { exchange.responseBody.write(it) }
            exchange.close()
        }
        createContext("/events") { exchange ->
            events += JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)
}
