/*
 * Renders the plugins section of the settings from the engine's current state (`BernEngine.enji`)
 * and the window's `App_MainDraft` session, and hands every user action to a `BernEngine` call
 * with the window. It has three parts: a file control that imports a plugin, a button that loads
 * the store's offers, and two lists, the offers and the installed plugins. Each test tag is built
 * from the row's id, such as `offer.<id>.install`.
 */
package com.jalralix.enji

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import dev.bern.runtime.BernControl
import dev.bern.runtime.BernControlActions
import dev.bern.runtime.BernText
import dev.bern.runtime.BernWindowContext

/** The plugins section of the settings: the store's offers, importing a file, the installed plugins. */
@Composable
fun Plugins(window: BernWindowContext) {
    val enji = BernEngine.enji
    val draft = window.session(App_MainDraft::class.java)
    // Storing the reference in the draft first lets the control's `value` read it back from
    // `draft.pluginFile.url`.
    val import = { reference: String ->
        draft.pluginFile = App_MediaSource(reference)
        BernEngine.enjiImportPlugin(App_MediaSource(reference), window)
    }
    BernControl("plugins.file", "file", BernText.string("plugins.import"), actions = BernControlActions(setFile = import, value = { draft.pluginFile.url }, fileKinds = "json"))
    Row(verticalAlignment = Alignment.CenterVertically) {
        EnjiButton("plugins.load", BernText.string("plugins.load"), plain = true) { BernEngine.enjiLoadOffers(window) }
        // The indicator shows only while `offersLoading` is true.
        if (enji.offersLoading) LinearProgressIndicator()
    }
    for (offer in enji.offers) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${offer.name} ${offer.version}", modifier = Modifier.testTag("offer.${offer.id}"))
                // The "newer" label is appended only when the offer is newer.
                Text("${offer.author} · ${offer.platforms}" + if (offer.newer) " · " + BernText.string("plugins.newer") else "",
                    style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("offer.${offer.id}.about"))
                Text(offer.description, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("offer.${offer.id}.description"))
            }
            // An installed offer gets a button only when it is newer: installed and not newer
            // shows none, while not installed shows one. An offer that does not fit gets a
            // disabled button.
            if (!offer.installed || offer.newer) EnjiButton("offer.${offer.id}.install", BernText.string("plugins.install"), enabled = offer.fits, plain = true) {
                BernEngine.enjiInstallPlugin(offer.id, window)
            }
        }
    }
    for (plugin in enji.plugins) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                EnjiSwitch("plugin.${plugin.id}", "${plugin.name} ${plugin.version}", plugin.enabled) { BernEngine.enjiSetPluginEnabled(plugin.id, it, window) }
                Text(plugin.description, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("plugin.${plugin.id}.description"))
                // The warning appears only when the plugin does not fit. Its switch and remove
                // icon still show.
                if (!plugin.fits) Text(BernText.string("plugins.unfit"), color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("plugin.${plugin.id}.unfit"))
            }
            EnjiIcon("plugin.${plugin.id}.remove", BernText.string("plugins.remove"), Icons.Filled.Delete) { BernEngine.enjiRemovePlugin(plugin.id, window) }
        }
    }
}
