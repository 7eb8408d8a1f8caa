/*
 * Keeps the installed plugins in the enji state and mirrors them to a JSON file in the app's
 * files. start reads that file once; afterwards every change goes through change, which updates
 * the state, rewrites the file and rebuilds the offers. Offers come from the service the store
 * setting names, and offers() marks each as installed or updatable against the installed list. A
 * plugin arrives by download from the store or by importing a local file, and install replaces any
 * plugin with the same id.
 */
package com.jalralix.enji

import android.net.Uri
import dev.bern.runtime.BernCommandFailure
import dev.bern.runtime.BernReader
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Plugins (commands 68 to 72): the store's offers, installing one, importing a plugin file, and
 * the installed plugins, each enabled or not. A plugin is a small JSON file that describes itself;
 * the installed ones are kept in the app's files.
 */
class EnjiPlugins(private val engine: EnjiEngine) {
    private val kept get() = File(engine.core.bridge.context.filesDir, "enji-plugins.json")
    /** The store's offers as last read. */
    private var store = emptyList<JSONObject>()

    fun start() {
        // Without a kept file the plugin list stays as it is.
        if (!kept.isFile) return
        val saved = JSONArray(kept.readText())
        val plugins = List(saved.length()) { i -> saved.getJSONObject(i).let { plugin(it, it.getBoolean("enabled")) } }
        // Written directly rather than through update, so nothing is broadcast here.
        engine.enji = engine.enji.copy(plugins = plugins, hasPlugins = plugins.isNotEmpty())
    }

    fun command(number: Int, params: BernReader) {
        when (number) {
            // An unknown id changes nothing in the list, though the file is still written again.
            68 -> params.text().let { id -> val on = params.bool(); change { map { if (it.id == id) it.copy(enabled = on) else it } } }
            69 -> params.text().let { id -> change { filter { it.id != id } } }
            70 -> {
                engine.update { copy(offersLoading = true) }
                engine.service.call("/offers", setting = "enji.store") { answer, failure ->
                    store = answer?.getJSONArray("offers")?.let { a -> List(a.length()) { a.getJSONObject(it) } } ?: store
                    engine.update { copy(offersLoading = false) }
                    offers()
                    // The error shows after the offers are rebuilt from what is known.
                    failure?.let { engine.showError(it.message) }
                }
            }
            // The id becomes part of the path of the file fetched from the store.
            71 -> params.text().let { id ->
                engine.service.call("/plugins/$id.json", setting = "enji.store") { answer, failure ->
                    if (answer == null) return@call engine.showError(failure!!.message)
                    install(answer)
                }
            }
            72 -> App_MediaSource.decode(params).url.let { url ->
                val file = Uri.parse(url).path?.let(::File)
                // A URL with no path, an unreadable file and text that isn't JSON all give null
                // here.
                val json = runCatching { JSONObject(file!!.readText()) }.getOrNull()
                // A file that doesn't describe itself as a plugin is refused.
                if (json == null || json.optString("plugin") != "enji" || json.optString("id").isEmpty()) {
                    // The notice shows and the command fails as well.
                    engine.showNotice("${file?.name ?: url} is no plugin")
                    throw BernCommandFailure("invalid_params", "${file?.name ?: url} is no plugin")
                }
                install(json)
            }
        }
    }

    /**
     * A plugin with the same id is replaced; the new one starts enabled.
     */
    private fun install(json: JSONObject) = change { filter { it.id != json.getString("id") } + plugin(json, true) }

    private fun plugin(json: JSONObject, enabled: Boolean): App_Plugin {
        // Platforms may be a JSON array or text split at ", ": both give two entries for android
        // and ios; a missing field gives one empty entry, so the plugin doesn't fit.
        val platforms = json.optJSONArray("platforms")?.let { a -> List(a.length()) { a.getString(it) } } ?: json.optString("platforms").split(", ")
        // The plugin fits only when "android" is among its platforms.
        return App_Plugin(json.getString("id"), json.getString("name"), json.getString("version"), json.optString("description"),
            json.optString("author"), enabled, "android" in platforms, platforms.joinToString(", "))
    }

    private fun change(how: List<App_Plugin>.() -> List<App_Plugin>) {
        engine.update { copy(plugins = plugins.how()).let { it.copy(hasPlugins = it.plugins.isNotEmpty()) } }
        // Platforms are kept as joined text, which plugin() splits again when start reads the
        // file.
        kept.writeText(JSONArray(engine.enji.plugins.map {
            JSONObject().put("id", it.id).put("name", it.name).put("version", it.version).put("description", it.description)
                .put("author", it.author).put("enabled", it.enabled).put("platforms", it.platforms)
        }).toString())
        offers()
    }

    // The offers with what is installed of them, and whether a newer version is offered.
    private fun offers() {
        val offers = store.map { json ->
            val plugin = plugin(json, true)
            val installed = engine.enji.plugins.firstOrNull { it.id == plugin.id }
            App_Offer(plugin.id, plugin.name, plugin.version, plugin.description, plugin.author, installed != null,
                installed != null && newer(plugin.version, installed.version), plugin.fits, plugin.platforms)
        }
        engine.update { copy(offers = offers, hasOffers = offers.isNotEmpty()) }
    }

    private fun newer(a: String, b: String): Boolean {
        // Compares dotted versions part by part, with missing or non-numeric parts as 0: 1.10 is
        // newer than 1.9, and 1.2 equals 1.2.0.
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) if (x.getOrElse(i) { 0 } != y.getOrElse(i) { 0 }) return x.getOrElse(i) { 0 } > y.getOrElse(i) { 0 }
        return false
    }
}
