package server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Stand-in for the online licence server, which cannot be had here. It knows no licence key, so it
 * refuses every activation as the server does: 400 with the server's message when the product ID or
 * the key is missing from the request, otherwise 400 with the code INVALID_LICENSE_KEY.
 */
object LicenseServer {

    /** Serves on this machine's loopback address; port 0 takes a free port. */
    fun start(port: Int): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/licenses/activate") { exchange ->
                val request = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
                val refusal = JsonObject().apply {
                    when {
                        !request.has("licEmail") -> addProperty("message", "The ProductId field is required.")
                        !request.has("licKey") -> addProperty("message", "The Key field is required.")
                        else -> addProperty("code", "INVALID_LICENSE_KEY")
                    }
                }
                val body = refusal.toString().toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(400, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }

    /**
     * Starts the server on the port given as the first argument, with the analysis stand-in's
     * endpoint beside it (the two share the API's one address), and prints its URL.
     */
    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args.first().toInt())
        AnalysisServer.serve(server)
        println("http://localhost:${server.address.port}/")
    }
}
