package server

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the analysis server, which cannot be had here. It takes the SDK's uploads (POST
 * analyses, multipart: the device payload, the metadata and the media files), keeps every part in
 * memory under a new analysis id and answers with that id.
 */
object AnalysisServer {

    /** One part of an upload: its form name, its file name when it is a file, and its bytes. */
    class Part(val name: String, val fileName: String?, val content: ByteArray)

    /** The uploads received, by the analysis id each was answered with. */
    val analyses = ConcurrentHashMap<String, List<Part>>()

    /** Serves on this machine's loopback address; port 0 takes a free port. */
    fun start(port: Int): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            serve(this)
            start()
        }

    /** Adds the upload endpoint to a server. */
    fun serve(server: HttpServer) {
        server.createContext("/analyses") { exchange ->
            val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
            val id = UUID.randomUUID().toString()
            analyses[id] = parts(exchange.requestBody.readBytes(), boundary)
            val body = """{"id":"$id"}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    /** The parts between the body's boundary lines; ISO-8859-1 keeps every byte as it came. */
    private fun parts(body: ByteArray, boundary: String): List<Part> =
        String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1).dropLast(1).map { section ->
            val disposition = section.substringBefore("\r\n\r\n").lines()
                .first { it.startsWith("Content-Disposition", ignoreCase = true) }
            Part(
                Regex("""\bname="([^"]*)"""").find(disposition)!!.groupValues[1],
                Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1),
                section.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1),
            )
        }
}
