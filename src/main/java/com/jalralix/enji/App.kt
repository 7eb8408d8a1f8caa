/*
 * Builds the app's root UI and its page navigation. App gives each window kind one
 * BernWindowContext holding three drafts, and Shell works from that window. shellPages decides
 * which pages exist from the layout and BernEngine.modules. Each page gets a BernControl tab plus
 * a visible tab or sidebar item, and each of these changes App_ShellDraft.page through the go
 * lambda. Page then renders the chosen page unless the now-playing view or an open detail takes
 * its place.
 */
package com.jalralix.enji

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.bern.runtime.BernControl
import dev.bern.runtime.BernControlActions
import dev.bern.runtime.BernHost
import dev.bern.runtime.BernStyledSidebarItem
import dev.bern.runtime.BernText
import dev.bern.runtime.BernTheme
import dev.bern.runtime.BernVirtualHost
import dev.bern.runtime.BernWindowContext
import dev.bern.runtime.BernWatch
import dev.bern.runtime.BernWindowRoot

/** The app's UI: the main window, with its three sessions, inside the Bern theme and host. */
@Composable
fun App() {
    BernTheme {
        BernVirtualHost { kind ->
            val window = remember(kind) {
                BernWindowContext(
                    BernHost.kinds.indexOfFirst { it.id == kind }, kind, false,
                    listOf(App_ShellDraft(), App_MainDraft(), App_SearchDraft()),
                )
            }
            BernWindowRoot(window) { Shell(window) }
        }
    }
}

/** The pages a layout shows: a phone keeps local music and history on the library's shelves. */
fun shellPages(phone: Boolean, modules: App_Modules): List<App_Page> = listOf(
    App_Page.Home, App_Page.Library, App_Page.Local, App_Page.History, App_Page.Charts, App_Page.Search, App_Page.Settings,
).filter { page ->
    when (page) {
        // The three online pages follow their modules, while Library and Settings always stay, so
        // the list is never empty. A phone with every module on gets Home, Library, Charts, Search
        // and Settings. A desktop window with all three modules off gets Library, Local, History
        // and Settings.
        App_Page.Home -> modules.recommend
        App_Page.Charts -> modules.charts
        App_Page.Search -> modules.search
        App_Page.Local, App_Page.History -> !phone
        App_Page.Library, App_Page.Settings -> true
    }
}

/**
 * The icon drawn for a page in both the bottom bar and the sidebar. The when has an arm for each
 * of the seven pages that shellPages lists.
 */
private fun App_Page.icon(): ImageVector = when (this) {
    App_Page.Home -> Icons.Filled.Home
    App_Page.Library -> Icons.AutoMirrored.Filled.List
    App_Page.Local -> Icons.Filled.Place
    App_Page.History -> Icons.Filled.DateRange
    App_Page.Settings -> Icons.Filled.Settings
    App_Page.Charts -> Icons.Filled.Star
    App_Page.Search -> Icons.Filled.Search
}

/** The shell: a page, and a control to move to each page the layout and the modules allow. */
@Composable
private fun Shell(window: BernWindowContext) {
    val shell = window.session(App_ShellDraft::class.java)
    // A phone is a window under 700 dp wide (the compact layout).
    val phone = window.compact
    val pages = shellPages(phone, BernEngine.modules)
    // Runs again when the page list, the current page or the window's generation changes, and does
    // nothing while generation is 0. Otherwise it hands the allowed pages and the shell draft to
    // the fallback for the current layout.
    LaunchedEffect(pages, shell.page, window.generation) {
        if (window.generation == 0L) return@LaunchedEffect
        if (phone) shellPageFallbackPhone(pages, shell) else shellPageFallbackDesktop(pages, shell)
    }
    // The watched key is whether Library is shown, so moving between two other pages leaves it
    // unchanged.
    BernWatch(shell.page == App_Page.Library) { BernEngine.enjiPageChanged(shell.page == App_Page.Library, window) }
    // A tab shows its page: it leaves the now-playing view and the open playlist, album or artist.
    val go = { page: App_Page ->
        window.session(App_MainDraft::class.java).now = false
        if (BernEngine.enji.detail != App_Detail.Page) BernEngine.enjiClosePlaylist(window)
        shell.page = page
    }
    // These are composed on every pass of the shell, whichever page is shown.
    PlaylistSteps(window)
    DiscoverWatches(window)
    PlaybackShortcuts(window)
    Appearance()
    for (page in pages) {
        // Each allowed page gets a tab control named page.<name in lower case>, such as page.home,
        // and its widget carries the same tag. The control's value is "true" only for the current
        // page.
        BernControl(
            "page.${page.name.lowercase()}", "tab", page.bernLabel,
            actions = BernControlActions(activate = { go(page) }, value = { (shell.page == page).toString() }),
        )
    }
    if (phone) {
        Column(Modifier.fillMaxSize()) {
            Notices(window)
            // The page takes whatever height the notices and the now-playing bar leave (weight 1).
            // The desktop column below does the same.
            Box(Modifier.weight(1f).fillMaxSize()) { Page(window, shell.page) }
            NowPlayingBar(window)
            NavigationBar {
                for (page in pages) {
                    NavigationBarItem(
                        selected = shell.page == page, onClick = { go(page) },
                        icon = { Icon(page.icon(), contentDescription = null) }, label = { Text(page.bernLabel) },
                        modifier = Modifier.testTag("page.${page.name.lowercase()}"),
                    )
                }
            }
        }
    } else {
        Row(Modifier.fillMaxSize()) {
            // A fixed 200 dp sidebar holds the page items. The remaining width goes to the page
            // column.
            Column(Modifier.width(200.dp).fillMaxHeight().padding(8.dp)) {
                for (page in pages) {
                    BernStyledSidebarItem(
                        page.bernLabel, page.icon(), shell.page == page, BernStyles.sidebarItem,
                        modifier = Modifier.testTag("page.${page.name.lowercase()}"),
                    ) { go(page) }
                }
            }
            Column(Modifier.weight(1f).fillMaxSize()) {
                Notices(window)
                Box(Modifier.weight(1f).fillMaxSize()) { Page(window, shell.page) }
                NowPlayingBar(window)
            }
        }
    }
}

/** One page's content. */
@Composable
private fun Page(window: BernWindowContext, page: App_Page) {
    // The whole page scrolls as one column, so each page's content is laid out in sequence inside
    // it.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(page.bernLabel, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.testTag("page.title"))
        // Order of precedence: the now-playing view beats an open detail, which beats the page's
        // own content. The title is drawn first in every case, so it still names the selected tab.
        if (window.session(App_MainDraft::class.java).now) return@Column NowPlaying(window)
        if (BernEngine.enji.detail != App_Detail.Page) return@Column Detail(window)
        when (page) {
            App_Page.Library -> Library(window, window.compact)
            App_Page.Home -> Home(window)
            App_Page.History -> History(window)
            App_Page.Local -> Local(window)
            App_Page.Charts -> Charts(window)
            App_Page.Search -> Search(window)
            // Settings is built inline here. Each control hands its new value to a BernEngine
            // setter and draws what BernEngine.enji reports, keeping nothing locally.
            App_Page.Settings -> {
                Text(BernText.string("settings.account"), style = MaterialTheme.typography.titleMedium)
                Account(window)
                Text(BernText.string("settings.online"), style = MaterialTheme.typography.titleMedium)
                OnlineSettings(window)
                EnjiChoice("settings.appearance", BernText.string("settings.appearance"), App_Appearance.entries, BernEngine.enji.appearance, { it.name }, { it.bernLabel }) {
                    BernEngine.enjiSetAppearance(it, window)
                }
                EnjiSwitch("settings.online_info", BernText.string("details.online"), BernEngine.enji.onlineInfo) { BernEngine.enjiSetOnlineInfo(it, window) }
                EnjiSwitch("settings.translation", BernText.string("lyrics.translation"), BernEngine.enji.showTranslation) { BernEngine.enjiSetShowTranslation(it, window) }
                Text(BernText.string("settings.lyrics"), style = MaterialTheme.typography.titleMedium)
                LyricsSettings(window)
                Text(BernText.string("settings.plugins"), style = MaterialTheme.typography.titleMedium)
                Plugins(window)
                EnjiChoice("settings.quality", BernText.string("settings.quality"), App_Quality.entries, BernEngine.enji.quality, { it.name }, { it.bernLabel }) {
                    BernEngine.enjiSetQuality(it, window)
                }
            }
            else -> {}
        }
    }
}
