package example

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * A loopback HTTP server for the tests; the VPN settings point at it. Paths answer what the test
 * sets in [routes] (404 otherwise), and [hits] counts the requests per path.
 */
object TestServer {
    val routes = ConcurrentHashMap<String, Pair<Int, String>>()
    val hits = ConcurrentHashMap<String, Int>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            hits.merge(path, 1, Int::plus)
            val (status, body) = routes[path] ?: (404 to "")
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}"

    init {
        System.setProperty("vpn.api.sources", "$base/api1,$base/api2")
        System.setProperty("vpn.api.backup", "$base/backup")
        System.setProperty("vpn.probe.url", "$base/probe")
    }

    fun reset() {
        routes.clear()
        hits.clear()
        routes["/probe"] = 204 to ""
    }
}
