// Stand-in for the servers the app talks to (the ambience storage, the update server, the licence
// server, and any web host a link points at), on this machine's loopback address. It serves the
// files it is given; its licence endpoints always refuse.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress

class StubServer : Closeable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val files = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val body = files[ex.requestURI.path]
            ex.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1L)
            ex.responseBody.use { if (body != null) it.write(body) }
        }
        server.createContext("/license/") { ex ->
            ex.requestBody.readBytes()
            val reply = if (ex.requestURI.path.endsWith("/activate"))
                """{"ok":false,"error":"This licence server does not recognise that code."}""" else """{"ok":false}"""
            val bytes = reply.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(403, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /** Serves [bytes] at [path], e.g. "/432/version.json". */
    fun serve(path: String, bytes: ByteArray) { files[path] = bytes }

    override fun close() = server.stop(0)
}
