package com.jalralix.enji

import dev.bern.runtime.BernApp
import dev.bern.runtime.BernCommandFailure
import dev.bern.runtime.BernCore
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernWriter

/**
 * The app's half of the engine: the five states, what each command does to them, and the main
 * window's sessions. BernCore finds it through META-INF/services and calls it on the main thread.
 */
class EnjiEngine : BernApp {
    override val kinds = listOf("main")
    lateinit var core: BernCore
        private set

    // Until the engine's first broadcast the mirrors in BernEngine hold placeholders; the engine
    // starts from those same values.
    // The online switch starts on.
    var enji: App_EnjiState = BernEngine.enji.copy(netease = true, onlineInfo = true, showTranslation = true, desktopLyricsSupported = true, line = -1)
    var recommend: App_RecommendState = BernEngine.recommend
    var charts: App_ChartsState = BernEngine.charts
    var search: App_SearchState = BernEngine.search
    var modules = App_Modules(recommend = true, charts = true, search = true)

    lateinit var service: EnjiService
        private set
    private val account = EnjiAccount(this)
    val library = EnjiLibrary(this)
    val discover = EnjiDiscover(this)
    val player = EnjiPlayer(this)
    val panels = EnjiPanels(this)
    val local = EnjiLocal(this)
    val downloads = EnjiDownloads(this)
    val plugins = EnjiPlugins(this)

    override fun start(core: BernCore) {
        this.core = core
        service = EnjiService(core)
        restore()
        keptSettings = settings().toString()
        player.start()
        local.start()
        plugins.start()
        account.start()
    }

    /** Changes the enji state and broadcasts it; a changed setting is kept in the app's files. */
    fun update(change: App_EnjiState.() -> App_EnjiState) {
        enji = enji.change()
        keep()
        core.publish()
    }

    private val kept get() = java.io.File(core.bridge.context.filesDir, "enji-settings.json")
    /** The settings as last kept, so that only a change writes the file. */
    private var keptSettings = ""

    /** The settings as they are kept. */
    private fun settings() = org.json.JSONObject()
        .put("netease", enji.netease).put("onlineInfo", enji.onlineInfo).put("quality", enji.quality.name)
        .put("showTranslation", enji.showTranslation).put("backdrop", enji.backdrop).put("showFormat", enji.showFormat)
        .put("coverLyrics", enji.coverLyrics).put("desktopLyrics", enji.desktopLyrics).put("desktopLyricsLocked", enji.desktopLyricsLocked)
        .put("appearance", enji.appearance.name).put("showPlays", enji.showPlays).put("defaultPlaylist", enji.defaultPlaylist)
        .put("recommend", modules.recommend).put("charts", modules.charts).put("search", modules.search)

    fun keep() {
        val now = settings().toString()
        if (now != keptSettings) kept.writeText(now).also { keptSettings = now }
    }

    private fun restore() {
        if (!kept.isFile) return
        val s = org.json.JSONObject(kept.readText())
        enji = enji.copy(
            netease = s.getBoolean("netease"), onlineInfo = s.getBoolean("onlineInfo"), quality = App_Quality.valueOf(s.getString("quality")),
            showTranslation = s.getBoolean("showTranslation"), backdrop = s.getBoolean("backdrop"), showFormat = s.getBoolean("showFormat"),
            coverLyrics = s.getBoolean("coverLyrics"), desktopLyrics = s.getBoolean("desktopLyrics"), desktopLyricsLocked = s.getBoolean("desktopLyricsLocked"),
            appearance = App_Appearance.valueOf(s.getString("appearance")), showPlays = s.getBoolean("showPlays"), defaultPlaylist = s.getLong("defaultPlaylist"),
        )
        modules = App_Modules(s.getBoolean("recommend"), s.getBoolean("charts"), s.getBoolean("search"))
    }

    /** Shows [message] as a notice that passes by itself. */
    fun showNotice(message: String) = update { copy(notice = message, noticeKey = noticeKey + 1, hasNotice = true) }

    override fun states(writer: BernWriter) {
        writer.u32(5)
        writer.u32(0); enji.encode(writer)
        writer.u32(1); recommend.encode(writer)
        writer.u32(2); charts.encode(writer)
        writer.u32(3); search.encode(writer)
        writer.u32(4); modules.encode(writer)
    }

    override fun command(number: Int, params: BernReader, reply: (BernCommandFailure?) -> Unit) {
        // Commands whose work runs on are answered once they are under way; what comes of them
        // shows in the states.
        when (number) {
            in 1..9 -> account.command(number, params)
            in 10..15, in 29..38, in 59..62 -> library.command(number, params)
            0, 40, 78, in 80..89 -> discover.command(number, params)
            in 24..28, 39, in 42..46, in 48..51, 53, 54, 58 -> player.command(number, params)
            in 16..23 -> local.command(number, params)
            66, 67 -> downloads.command(number, params)
            in 68..72 -> plugins.command(number, params)
            76 -> App_Appearance.decode(params).let { appearance -> update { copy(appearance = appearance) } }
            77 -> update { copy(error = "", hasError = false) }
            79 -> showError(params.text())
            41, 47, 52, in 55..57, in 63..65, in 73..75 -> panels.command(number, params)
            else -> throw BernCommandFailure("unavailable", "command $number is not available yet")
        }
        reply(null)
    }

    override fun nowPlayingCommand(name: String) = player.nowPlayingCommand(name)

    override fun overlayPressed(overlay: String, button: String) {
        if (overlay == EnjiPanels.OVERLAY) panels.pressed(button)
    }

    /** Shows [message] as the app's error notice. */
    fun showError(message: String) = update { copy(error = message, errorKey = errorKey + 1, hasError = true) }

    /** The songs a source lists, in the order the UI shows them. */
    fun songs(source: App_Source): List<App_Song> = when (source) {
        App_Source.Daily -> discover.handed[source] ?: recommend.daily
        App_Source.Playlist -> enji.openedSongs
        App_Source.Search -> discover.handed[source] ?: search.results
        App_Source.Local -> enji.local
        App_Source.LocalResults -> discover.handed[source] ?: search.localResults
        App_Source.History -> enji.history.map { it.song }
        App_Source.Album -> enji.albumSongs
        App_Source.Artist -> enji.artistSongs
    }

    override fun sessions(kind: Int): List<List<ByteArray>> {
        fun field(encode: BernWriter.() -> Unit) = BernWriter().apply(encode).bytes()
        val text = field { text("") }
        val no = field { bool(false) }
        return listOf(
            listOf(field { App_Page.Home.encode(this) }),
            listOf(no, field { i64(0) }, no, field { App_Shelf.Mine.encode(this) }, text, text, text, text, text, text, no, text, text),
            listOf(text, no),
        )
    }
}
