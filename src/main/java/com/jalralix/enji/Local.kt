package com.jalralix.enji

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import dev.bern.runtime.BernControl
import dev.bern.runtime.BernControlActions
import dev.bern.runtime.BernFiles
import dev.bern.runtime.BernText
import dev.bern.runtime.BernWindowContext

/** Local music: the folders, adding and removing them, a rescan, and their songs. */
@Composable
fun Local(window: BernWindowContext) {
    val enji = BernEngine.enji
    val draft = window.session(App_MainDraft::class.java)
    val add = { reference: String ->
        draft.folder = App_MediaSource(reference)
        BernEngine.enjiAddFolder(App_MediaSource(reference), window)
    }
    // A folder opened with the app while this shows is added too.
    DisposableEffect(window) {
        BernFiles.take(window, "folder", add)
        onDispose { BernFiles.unregister(window) }
    }
    BernControl("local.folder", "file", BernText.string("local.folder"), actions = BernControlActions(setFile = add, value = { draft.folder.url }, fileKinds = "folder"))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            EnjiField("local.path", BernText.string("local.folder"), draft.folder.url) { draft.folder = App_MediaSource(it) }
        }
        EnjiButton("local.add", BernText.string("local.add"), plain = true) { BernEngine.enjiAddFolder(draft.folder, window) }
    }
    if (enji.folderRefused) Text(BernText.string("local.refused"), color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("local.refused"))
    Text(BernText.format("local.phone_folder", listOf(enji.phoneFolder)), style = MaterialTheme.typography.bodySmall)
    for (folder in enji.folders) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${folder.name} · ${folder.count}", modifier = Modifier.weight(1f).testTag("folder.${folder.key}"))
            EnjiIcon("folder.${folder.key}.remove", BernText.string("local.remove"), Icons.Filled.Delete) { BernEngine.enjiRemoveFolder(folder.key, window) }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        EnjiIcon("local.rescan", BernText.string("local.rescan"), Icons.Filled.Refresh, enabled = !enji.scanning) { BernEngine.enjiRescan(window) }
        val summary = BernText.format("local.summary", listOf(enji.localCount.toString(), enji.localHours.toString(), enji.localMinutes.toString()))
        Text(if (enji.scanning) "${enji.scanDone} / ${enji.scanTotal}" else summary, modifier = Modifier.testTag("local.summary"))
    }
    if (enji.autoMatching) Text(BernText.format("local.auto_matching", listOf(enji.matchDone.toString(), enji.matchTotal.toString())))
    Songs(window, App_Source.Local, enji.local)
    if (enji.hasDownloads) {
        Text(BernText.string("local.downloads"), style = MaterialTheme.typography.titleMedium)
        for (download in enji.downloads) {
            Text("${download.name} · ${download.artists} · ${(download.progress * 100).toInt()}%", modifier = Modifier.testTag("download.${download.id}"))
        }
    }
    Matching(window)
}

/** Matching a local song with an online one: search, choose, unmatch or cancel. */
@Composable
private fun Matching(window: BernWindowContext) {
    val enji = BernEngine.enji
    val song = enji.matching ?: return
    val draft = window.session(App_MainDraft::class.java)
    AlertDialog(
        onDismissRequest = { BernEngine.enjiCancelMatching(window) },
        title = { Text(BernText.format("match.title", listOf(song.name))) },
        text = {
            Column {
                EnjiField("match.words", BernText.string("match.words"), draft.matchWords) { draft.matchWords = it }
                EnjiButton("match.search", BernText.string("Page.Search"), enabled = !enji.matchLoading, plain = true) {
                    BernEngine.enjiSearchMatching(draft.matchWords, window)
                }
                for (candidate in enji.matchCandidates) {
                    EnjiButton("match.${candidate.id}", "${candidate.name} · ${candidate.artists}", plain = true) { BernEngine.enjiChooseMatch(candidate.id, window) }
                }
                if (song.id > 0) EnjiButton("match.unmatch", BernText.string("match.unmatch"), plain = true) { BernEngine.enjiUnmatch(window) }
            }
        },
        confirmButton = {},
        dismissButton = { EnjiButton("match.cancel", BernText.string("bern.cancel"), plain = true) { BernEngine.enjiCancelMatching(window) } },
    )
}
