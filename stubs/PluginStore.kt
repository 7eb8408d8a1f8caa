// Stand-in for the plugin store: a small HTTP server on loopback with the offers and plugin files
// in store.json. A plugin is a small JSON file that describes itself ("plugin": "enji").
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class PluginStore(port: Int = 0, data: File = File("stubs/store.json")) {
    private val plugins = JSONObject(data.readText()).getJSONArray("plugins").let { a -> List(a.length()) { a.getJSONObject(it) } }.toMutableList()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8)
    val address = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val path = exchange.requestURI.path
                val plugin = synchronized(plugins) { plugins.firstOrNull { path == "/plugins/${it.getString("id")}.json" } }
                val (status, body) = when {
                    path == "/offers" -> 200 to JSONObject().put("offers", JSONArray(synchronized(plugins) { plugins.toList() })).toString()
                    plugin != null -> 200 to plugin.toString()
                    else -> 404 to JSONObject().put("error", "no such file").toString()
                }
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
        }
        server.start()
    }

    /** Publishes a new version of plugin [id], as its author would. */
    fun publish(id: String, version: String) = synchronized(plugins) {
        plugins.first { it.getString("id") == id }.put("version", version)
    }
}
