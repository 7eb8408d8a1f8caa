package com.jalralix.enji

import dev.bern.runtime.BernCommandFailure
import dev.bern.runtime.BernCore
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The engine's client for the online music service, at the address the `enji.service` setting
 * names, and for the plugin store (`enji.store`). Calls run off the main thread; their results come back on it through the bridge.
 */
class EnjiService(private val core: BernCore) {
    private val pool = Executors.newScheduledThreadPool(4) { Thread(it, "enji-service").apply { isDaemon = true } }
    /** The signed-in account's token, sent with every call. */
    @Volatile var token: String? = null

    /** Calls [path] with [params]; [done] gets the answer or the failure, on the main thread. */
    fun call(path: String, params: Map<String, String> = emptyMap(), setting: String = "enji.service", done: (JSONObject?, BernCommandFailure?) -> Unit) {
        pool.execute {
            val (answer, failure) = try {
                request(setting, path, params) to null
            } catch (failure: BernCommandFailure) {
                null to failure
            } catch (problem: Exception) {
                null to BernCommandFailure("network", problem.message ?: problem.toString())
            }
            core.bridge.post { done(answer, failure) }
        }
    }

    /** Saves what [url] holds in [file]; [progress] and [done] hear how it goes, on the main thread. */
    fun fetch(url: String, file: File, progress: (Double) -> Unit, done: (Exception?) -> Unit) {
        pool.execute {
            val problem = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                val size = connection.contentLengthLong.toDouble()
                var got = 0L
                var told = 0L
                connection.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            got += n
                            // Progress goes out in steps of a tenth, not for every block.
                            if (size > 0 && got - told > size / 10) { told = got; core.bridge.post { progress(got / size) } }
                        }
                    }
                }
                null
            } catch (problem: Exception) {
                problem
            }
            core.bridge.post { done(problem) }
        }
    }

    /** Runs [block] on the main thread after [millis]. */
    fun later(millis: Long, block: () -> Unit) {
        pool.schedule({ core.bridge.post(block) }, millis, TimeUnit.MILLISECONDS)
    }

    private fun request(setting: String, path: String, params: Map<String, String>): JSONObject {
        val base = System.getProperty(setting)
            ?: throw BernCommandFailure("offline", "no address is set ($setting)")
        val query = params.entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
        val connection = URL("$base$path?$query").openConnection() as HttpURLConnection
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        val status = connection.responseCode
        val body = (if (status < 400) connection.inputStream else connection.errorStream).use { it.readBytes() }
        val json = JSONObject(body.toString(Charsets.UTF_8))
        if (status >= 400) throw BernCommandFailure(if (status == 401) "signed_out" else "service", json.optString("error"))
        return json
    }
}
