// Stand-in for the site's feed server, which can't be had here. It serves on 127.0.0.1 the JSON
// feed file that it is given at /feed/json (404 for any other path, or while it has no file), and
// points this run's https URLs at itself, so that the app's own Volley request reaches it unchanged.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler

object FeedServer {
    /** The feed file that is served; null answers every request with 404. */
    @Volatile var feed: File? = null
    /** How many requests have been answered. */
    @Volatile var answered = 0

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            val body = feed?.takeIf { exchange.requestURI.path == "/feed/json" }?.readBytes()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
            answered++
        }
        server.start()
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL) =
                    URL("http", "127.0.0.1", server.address.port, url.file).openConnection()
            }
        }
    }

}
