/*
 * Mirrors a host's state in Compose and sends user requests back to that host. The host pushes
 * encoded snapshots into bernApply, which decodes them by field number into five mutableStateOf
 * holders; composables read these through public getters. Requests go the other way: each command
 * function calls BernHost.dispatch with a fixed command number, the id of an optional window
 * context, and a builder lambda that writes the arguments. None of the command functions reads or
 * writes the holders, so after a command the mirrored state changes only when the host's next
 * snapshot reaches bernApply.
 */
package com.jalralix.enji

import androidx.compose.runtime.mutableStateOf
import dev.bern.runtime.BernCommandFailure
import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernHost
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernWindowContext

// Observable mirrors of the host's state fields, plus one dispatcher per host
// command; each command writes its arguments in order under its field number.
object BernEngine {
    /**
     * Placeholder shown until the host first sends state field 0. The arguments are positional and
     * must line up with App_EnjiState's constructor order, so adding or reordering a field there
     * means editing this list in step. Because the value is held in mutableStateOf, Compose
     * readers of enji recompose when bernApply replaces it.
     */
    private val enjiState = mutableStateOf(App_EnjiState(App_Login.Out, "", App_MediaSource(""), App_MediaSource(""), "", App_MediaSource(""), App_SignInWay.Code, false, "", 0L, emptyList(), null, emptyList(), false, emptyList(), false, 0L, App_Detail.Page, null, emptyList(), "", "", "", false, null, emptyList(), emptyList(), "", false, null, emptyList(), "", false, "", App_MediaSource(""), "", false, false, App_SongOrder.Default, false, emptyList(), false, 0L, 0L, 0L, emptyList(), false, false, 0L, 0L, false, 0L, 0L, null, emptyList(), false, false, "", emptyList(), false, null, null, false, null, 0L, false, emptyList(), 0L, App_PlayMode.RepeatAll, false, false, false, emptyList(), false, emptyList(), false, false, 0L, emptyList(), false, "", "", "", "", 0.0, "", "", 0.0, emptyList(), false, 0L, 0L, 0L, false, App_Panel.Lyrics, false, emptyList(), 0L, false, false, null, false, false, false, App_Quality.Standard, false, false, false, false, false, false, false, false, App_Appearance.System, "", 0L, false, "", 0L, false, false, 0L))
    /**
     * Read-only from outside because the setter is private. Inside this object only bernApply
     * assigns it, so every change arrives as one whole decoded record, never as a field-by-field
     * edit.
     */
    var enji: App_EnjiState
        get() = enjiState.value
        /**
         * Replaces the entire record. Under mutableStateOf's default structural equality policy,
         * assigning a record equal to the current one does not notify readers.
         */
        private set(value) { enjiState.value = value }
    /**
     * Defaults that stay in place until the host sends state field 1.
     */
    private val recommendState = mutableStateOf(App_RecommendState(false, App_DayPart.Morning, emptyList(), false, emptyList(), false))
    var recommend: App_RecommendState
        get() = recommendState.value
        private set(value) { recommendState.value = value }
    /**
     * Defaults that stay in place until state field 2 arrives.
     */
    private val chartsState = mutableStateOf(App_ChartsState(false, emptyList(), false))
    var charts: App_ChartsState
        get() = chartsState.value
        private set(value) { chartsState.value = value }
    /**
     * Defaults that stay in place until state field 3 arrives. Its positional arguments follow
     * App_SearchState's constructor order, like the enji placeholder does for its type.
     */
    private val searchState = mutableStateOf(App_SearchState(false, App_SearchKind.Songs, "", 0L, false, emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), false, false, emptyList(), false, emptyList(), false, false))
    var search: App_SearchState
        get() = searchState.value
        private set(value) { searchState.value = value }
    /**
     * Defaults that stay in place until state field 4 arrives. All three flags start false.
     */
    private val modulesState = mutableStateOf(App_Modules(false, false, false))
    var modules: App_Modules
        get() = modulesState.value
        private set(value) { modulesState.value = value }

    /**
     * Entry point for host pushes. The field number picks which of the five mirrors to replace,
     * and the reader goes to that record's decode. Decode runs before the assignment, so if it
     * throws, the previous snapshot stays in place. The state field numbers 0 to 4 form their own
     * sequence, separate from command numbers: setModule also uses 0, but it goes through
     * BernHost.dispatch.
     */
    fun bernApply(field: Int, reader: BernReader) {
        // Example: field 3 decodes an App_SearchState and swaps it into searchState. Field 7 falls
        // to else and throws BernDecodeError with the message "unknown state field 7", and no
        // holder changes.
        when (field) {
            0 -> enji = App_EnjiState.decode(reader)
            1 -> recommend = App_RecommendState.decode(reader)
            2 -> charts = App_ChartsState.decode(reader)
            3 -> search = App_SearchState.decode(reader)
            4 -> modules = App_Modules.decode(reader)
            else -> throw BernDecodeError("unknown state field $field")
        }
    }

    /**
     * Command 0 writes id as text, then on as bool. enjiSetPluginEnabled (68) and
     * modulesSetEnabled (89) use the same text-then-bool layout, so only the field number tells
     * the three apart. With no window context, windowId is null; with no callback, bernCompletion
     * is null.
     */
    fun setModule(id: String, on: Boolean, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        // text and bool resolve against the builder lambda's receiver, not against this object,
        // and the order of the calls is the order the arguments are written.
        BernHost.dispatch(field = 0, windowId = bernWindow?.id, {
            text(id)
            bool(on)
        }, bernCompletion = bernCompletion)
    }

    /**
     * The builder is empty, so only command number 1 and the window id are sent.
     */
    fun enjiRefresh(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 1, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    /**
     * No credentials travel with command 2; the phone, code, email and password strings are
     * written only by commands 5 to 8.
     */
    fun enjiSignIn(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 2, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    fun enjiCancelSignIn(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 3, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    /**
     * The enum writes itself through its own encode, so App_SignInWay decides its wire form. The
     * enji placeholder starts at App_SignInWay.Code.
     */
    fun enjiSetSignInWay(way: App_SignInWay, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 4, windowId = bernWindow?.id, {
            way.encode(this)
        }, bernCompletion = bernCompletion)
    }

    /**
     * Writes only the phone string, as given; nothing here trims or validates it.
     */
    fun enjiSendSmsCode(phone: String, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 5, windowId = bernWindow?.id, {
            text(phone)
        }, bernCompletion = bernCompletion)
    }

    /**
     * The phone is written first, then the code. Both are strings, so swapping the two text calls
     * would still compile and dispatch, but the host would read each value in the other's role.
     */
    fun enjiSignInBySms(phone: String, code: String, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 6, windowId = bernWindow?.id, {
            text(phone)
            text(code)
        }, bernCompletion = bernCompletion)
    }

    /**
     * Same two-string layout as command 6, under number 7: phone first, password second.
     */
    fun enjiSignInByPassword(phone: String, password: String, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 7, windowId = bernWindow?.id, {
            text(phone)
            text(password)
        }, bernCompletion = bernCompletion)
    }

    /**
     * Email takes the phone's place as the first string; apart from its number, 8, the layout
     * matches command 7.
     */
    fun enjiSignInByEmail(email: String, password: String, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 8, windowId = bernWindow?.id, {
            text(email)
            text(password)
        }, bernCompletion = bernCompletion)
    }

    /**
     * Sign-out carries no arguments, only its number.
     */
    fun enjiSignOut(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 9, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    /**
     * The Long id is written as a 64-bit integer through i64. Commands 13, 14, 22, 31, 36, 39 and
     * 61 use the same single-i64 layout for an id.
     */
    fun enjiOpenPlaylist(id: Long, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 10, windowId = bernWindow?.id, {
            i64(id)
        }, bernCompletion = bernCompletion)
    }

    /**
     * enjiOpenPlaylist sends only an id; this command sends a whole App_Playlist through its
     * encode, so the host receives the record's contents rather than a key.
     */
    fun enjiShowPlaylist(list: App_Playlist, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 11, windowId = bernWindow?.id, {
            list.encode(this)
        }, bernCompletion = bernCompletion)
    }

    /**
     * No argument names which playlist to close; only command 12 is sent.
     */
    fun enjiClosePlaylist(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 12, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    /**
     * Same i64 layout as enjiOpenPlaylist under 13; only the number separates an album id from a
     * playlist id.
     */
    fun enjiOpenAlbum(id: Long, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 13, windowId = bernWindow?.id, {
            i64(id)
        }, bernCompletion = bernCompletion)
    }

    fun enjiOpenArtist(id: Long, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 14, windowId = bernWindow?.id, {
            i64(id)
        }, bernCompletion = bernCompletion)
    }

    /**
     * A bare navigation command; the window id is the only context sent with it.
     */
    fun enjiBack(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 15, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    /**
     * Adding sends a full App_MediaSource record, while removal (command 17) names the folder only
     * by a Long key.
     */
    fun enjiAddFolder(folder: App_MediaSource, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 16, windowId = bernWindow?.id, {
            folder.encode(this)
        }, bernCompletion = bernCompletion)
    }

    /**
     * The key is written as given; no check against enji's contents happens here.
     */
    fun enjiRemoveFolder(key: Long, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 17, windowId = bernWindow?.id, {
            i64(key)
        }, bernCompletion = bernCompletion)
    }

    /**
     * No arguments, so the rescan covers nothing narrower than what the host chooses.
     */
    fun enjiRescan(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 18, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    /**
     * Source-plus-position layout: the source's encode first, then index as i64. Commands 24, 25,
     * 29, 42 and 66 write the identical sequence, so if their field numbers were mixed up, a
     * different action would run on the same song with no error.
     */
    fun enjiBeginMatching(source: App_Source, index: Long, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 19, windowId = bernWindow?.id, {
            source.encode(this)
            i64(index)
        }, bernCompletion = bernCompletion)
    }

    /**
     * Takes no argument; it names no particular match flow to cancel.
     */
    fun enjiCancelMatching(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 20, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    /**
     * Of the matching commands 19 to 23, only 19 names a song; 21 sends a query string, 22 a
     * chosen id, and 20 and 23 nothing.
     */
    fun enjiSearchMatching(text: String, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 21, windowId = bernWindow?.id, {
            text(text)
        }, bernCompletion = bernCompletion)
    }

    /**
     * The chosen id goes out as i64; nothing here checks that it came from the matching results.
     */
    fun enjiChooseMatch(id: Long, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 22, windowId = bernWindow?.id, {
            i64(id)
        }, bernCompletion = bernCompletion)
    }

    fun enjiUnmatch(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 23, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    /**
     * Same source-then-index bytes as enjiPlay; only number 24 marks it as play-next.
     */
    fun enjiPlayNext(source: App_Source, index: Long, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 24, windowId = bernWindow?.id, {
            source.encode(this)
            i64(index)
        }, bernCompletion = bernCompletion)
    }

    /**
     * Identical layout to command 24 under 25; reordering source.encode and i64 would shift every
     * later value the host reads.
     */
    fun enjiAddToQueue(source: App_Source, index: Long, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 25, windowId = bernWindow?.id, {
            source.encode(this)
            i64(index)
        }, bernCompletion = bernCompletion)
    }

    /**
     * The queue position is written as given, with no bounds check here, so a negative or
     * out-of-range index is sent unchanged.
     */
    fun enjiRemoveFromQueue(index: Long, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 26, windowId = bernWindow?.id, {
            i64(index)
        }, bernCompletion = bernCompletion)
    }

    /**
     * History entries are named by a Long key rather than by a position.
     */
    fun enjiRemoveHistory(key: Long, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 27, windowId = bernWindow?.id, {
            i64(key)
        }, bernCompletion = bernCompletion)
    }

    /**
     * No arguments; clearing is not limited to any key or range here.
     */
    fun enjiClearHistory(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 28, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    /**
     * Only this command carries a song; command 31 sends just a playlist id, and command 30 sends
     * nothing.
     */
    fun enjiChoosePlaylist(source: App_Source, index: Long, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 29, windowId = bernWindow?.id, {
            source.encode(this)
            i64(index)
        }, bernCompletion = bernCompletion)
    }

    fun enjiCancelChoosing(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 30, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    /**
     * The playlist id is the only argument; it names no song of its own.
     */
    fun enjiAddToPlaylist(id: Long, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 31, windowId = bernWindow?.id, {
            i64(id)
        }, bernCompletion = bernCompletion)
    }

    /**
     * Removal from a playlist uses a position index, not a song id, and no playlist id is sent
     * with it.
     */
    fun enjiRemoveFromPlaylist(index: Long, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 32, windowId = bernWindow?.id, {
            i64(index)
        }, bernCompletion = bernCompletion)
    }

    /**
     * Commands 33 and 34 carry no arguments; the name itself is sent only by command 35.
     */
    fun enjiBeginNaming(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 33, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    fun enjiCancelNaming(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 34, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    /**
     * The name goes out as one text value, with no trimming or length check here.
     */
    fun enjiCreatePlaylist(name: String, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 35, windowId = bernWindow?.id, {
            text(name)
        }, bernCompletion = bernCompletion)
    }

    /**
     * Command 36 sends the playlist id. The confirm (37) and cancel (38) commands carry no id, so
     * they name no playlist of their own.
     */
    fun enjiAskDeletePlaylist(id: Long, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 36, windowId = bernWindow?.id, {
            i64(id)
        }, bernCompletion = bernCompletion)
    }

    fun enjiConfirmDelete(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 37, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    fun enjiCancelDelete(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 38, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    /**
     * Playing a playlist takes only its id, unlike enjiPlay, which names a source and an index.
     */
    fun enjiPlayPlaylist(id: Long, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 39, windowId = bernWindow?.id, {
            i64(id)
        }, bernCompletion = bernCompletion)
    }

    /**
     * The flag goes out as a single bool. recommendNeteaseChanged, chartsNeteaseChanged and
     * searchNeteaseChanged (81, 84, 88) are separate commands, and this function does not call
     * them.
     */
    fun enjiSetNetease(on: Boolean, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 40, windowId = bernWindow?.id, {
            bool(on)
        }, bernCompletion = bernCompletion)
    }

    /**
     * A single bool under 41, independent of the setting at 40.
     */
    fun enjiSetOnlineInfo(on: Boolean, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 41, windowId = bernWindow?.id, {
            bool(on)
        }, bernCompletion = bernCompletion)
    }

    /**
     * Source then index, the same as 19, 24, 25, 29 and 66; number 42 alone selects playback.
     */
    fun enjiPlay(source: App_Source, index: Long, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 42, windowId = bernWindow?.id, {
            source.encode(this)
            i64(index)
        }, bernCompletion = bernCompletion)
    }

    /**
     * Toggle, next and previous (43 to 45) take no arguments; the host works out which song they
     * refer to.
     */
    fun enjiToggle(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 43, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    fun enjiNextSong(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 44, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    fun enjiPreviousSong(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 45, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    /**
     * progress is written as a 64-bit float exactly as given; no clamping happens here, so values
     * like 1.5 or -0.2 reach the host unchanged.
     */
    fun enjiSeek(progress: Double, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 46, windowId = bernWindow?.id, {
            f64(progress)
        }, bernCompletion = bernCompletion)
    }

    /**
     * Seeking to a line uses a Long key rather than a float position, written with i64.
     */
    fun enjiSeekLine(key: Long, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 47, windowId = bernWindow?.id, {
            i64(key)
        }, bernCompletion = bernCompletion)
    }

    /**
     * Volume is also written as an f64 with no range check here; muting is a separate
     * argument-free command, 49.
     */
    fun enjiSetVolume(volume: Double, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 48, windowId = bernWindow?.id, {
            f64(volume)
        }, bernCompletion = bernCompletion)
    }

    fun enjiToggleMute(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 49, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    /**
     * Carries no song argument; only the number 50 is sent.
     */
    fun enjiToggleLike(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 50, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    /**
     * Takes a source but no index, unlike enjiPlay, so no starting position is sent.
     */
    fun enjiShuffle(source: App_Source, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 51, windowId = bernWindow?.id, {
            source.encode(this)
        }, bernCompletion = bernCompletion)
    }

    /**
     * The active flag is sent as one bool, true or false, under the same number 52.
     */
    fun enjiBrowseLyrics(active: Boolean, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 52, windowId = bernWindow?.id, {
            bool(active)
        }, bernCompletion = bernCompletion)
    }

    /**
     * Plays by queue position; like enjiRemoveFromQueue, it writes the index without checking it.
     */
    fun enjiPlayQueued(index: Long, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 53, windowId = bernWindow?.id, {
            i64(index)
        }, bernCompletion = bernCompletion)
    }

    /**
     * No argument: the new play mode is not sent, so the next mode is chosen on the host side from
     * its current one.
     */
    fun enjiNextMode(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 54, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    /**
     * Show and toggle take the same App_Panel argument and differ only by number, 55 versus 56.
     */
    fun enjiShowPanel(panel: App_Panel, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 55, windowId = bernWindow?.id, {
            panel.encode(this)
        }, bernCompletion = bernCompletion)
    }

    fun enjiTogglePanel(panel: App_Panel, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 56, windowId = bernWindow?.id, {
            panel.encode(this)
        }, bernCompletion = bernCompletion)
    }

    /**
     * No page or offset is sent; only command 57 goes out.
     */
    fun enjiMoreComments(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 57, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    /**
     * Quality and order (58, 59) are enums written through their own encode methods.
     */
    fun enjiSetQuality(quality: App_Quality, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 58, windowId = bernWindow?.id, {
            quality.encode(this)
        }, bernCompletion = bernCompletion)
    }

    fun enjiSetOrder(order: App_SongOrder, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 59, windowId = bernWindow?.id, {
            order.encode(this)
        }, bernCompletion = bernCompletion)
    }

    fun enjiSetShowPlays(shown: Boolean, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 60, windowId = bernWindow?.id, {
            bool(shown)
        }, bernCompletion = bernCompletion)
    }

    /**
     * Same single-i64 layout as the other id commands, under 61.
     */
    fun enjiSetDefaultPlaylist(id: Long, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 61, windowId = bernWindow?.id, {
            i64(id)
        }, bernCompletion = bernCompletion)
    }

    /**
     * One bool under 62; the call carries no page identifier beyond this flag.
     */
    fun enjiPageChanged(library: Boolean, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 62, windowId = bernWindow?.id, {
            bool(library)
        }, bernCompletion = bernCompletion)
    }

    /**
     * Commands 63, 64, 65, 73, 74 and 75 each write one bool and differ only in number.
     */
    fun enjiSetShowTranslation(shown: Boolean, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 63, windowId = bernWindow?.id, {
            bool(shown)
        }, bernCompletion = bernCompletion)
    }

    fun enjiSetBackdrop(shown: Boolean, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 64, windowId = bernWindow?.id, {
            bool(shown)
        }, bernCompletion = bernCompletion)
    }

    fun enjiSetShowFormat(shown: Boolean, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 65, windowId = bernWindow?.id, {
            bool(shown)
        }, bernCompletion = bernCompletion)
    }

    /**
     * Shares the source-then-index layout with 42; swapping the two numbers would start a download
     * instead of playback.
     */
    fun enjiDownload(source: App_Source, index: Long, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 66, windowId = bernWindow?.id, {
            source.encode(this)
            i64(index)
        }, bernCompletion = bernCompletion)
    }

    /**
     * No song argument; only number 67 is sent.
     */
    fun enjiDownloadCurrent(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 67, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    /**
     * Text id then bool, the same layout as setModule and modulesSetEnabled, under 68.
     */
    fun enjiSetPluginEnabled(id: String, on: Boolean, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 68, windowId = bernWindow?.id, {
            text(id)
            bool(on)
        }, bernCompletion = bernCompletion)
    }

    /**
     * Removal sends only the plugin id as text.
     */
    fun enjiRemovePlugin(id: String, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 69, windowId = bernWindow?.id, {
            text(id)
        }, bernCompletion = bernCompletion)
    }

    /**
     * No arguments; any offers come back through later state pushes to bernApply.
     */
    fun enjiLoadOffers(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 70, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    /**
     * Installing names the plugin by a text id, while enjiImportPlugin sends an App_MediaSource
     * record under 72.
     */
    fun enjiInstallPlugin(id: String, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 71, windowId = bernWindow?.id, {
            text(id)
        }, bernCompletion = bernCompletion)
    }

    fun enjiImportPlugin(file: App_MediaSource, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 72, windowId = bernWindow?.id, {
            file.encode(this)
        }, bernCompletion = bernCompletion)
    }

    fun enjiSetCoverLyrics(shown: Boolean, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 73, windowId = bernWindow?.id, {
            bool(shown)
        }, bernCompletion = bernCompletion)
    }

    fun enjiSetDesktopLyrics(shown: Boolean, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 74, windowId = bernWindow?.id, {
            bool(shown)
        }, bernCompletion = bernCompletion)
    }

    fun enjiSetDesktopLyricsLocked(locked: Boolean, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 75, windowId = bernWindow?.id, {
            bool(locked)
        }, bernCompletion = bernCompletion)
    }

    /**
     * The enum encodes itself; the enji placeholder starts at App_Appearance.System.
     */
    fun enjiSetAppearance(appearance: App_Appearance, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 76, windowId = bernWindow?.id, {
            appearance.encode(this)
        }, bernCompletion = bernCompletion)
    }

    /**
     * Dismissal carries no identifier, so it names no particular error.
     */
    fun enjiDismissError(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 77, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    /**
     * Variable-length payload: the source, then the list size as u32, then each song's encode in
     * list order. For three songs the stream is source, u32(3), song 0, song 1, song 2. An empty
     * list writes u32(0) and nothing after it. The count must come before the items so a reader
     * can tell how many App_Song records follow.
     */
    fun enjiSetSongs(source: App_Source, songs: List<App_Song>, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 78, windowId = bernWindow?.id, {
            source.encode(this)
            u32(songs.size)
            for (item in songs) item.encode(this)
        }, bernCompletion = bernCompletion)
    }

    /**
     * The message is written as a single text value under 79.
     */
    fun enjiShowError(message: String, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 79, windowId = bernWindow?.id, {
            text(message)
        }, bernCompletion = bernCompletion)
    }

    /**
     * Commands from 80 onward concern the recommend, charts, search and modules records rather
     * than enji, but they use the same dispatch call and continue the same number sequence after
     * 79.
     */
    fun recommendRefresh(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 80, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    fun recommendNeteaseChanged(on: Boolean, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 81, windowId = bernWindow?.id, {
            bool(on)
        }, bernCompletion = bernCompletion)
    }

    /**
     * Sends the signed-in flag as one bool; nothing here reads enji to derive it.
     */
    fun recommendAccountChanged(signedIn: Boolean, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 82, windowId = bernWindow?.id, {
            bool(signedIn)
        }, bernCompletion = bernCompletion)
    }

    /**
     * Charts refresh (83) is a separate command from recommendRefresh (80); neither calls the
     * other.
     */
    fun chartsRefresh(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 83, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    fun chartsNeteaseChanged(on: Boolean, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 84, windowId = bernWindow?.id, {
            bool(on)
        }, bernCompletion = bernCompletion)
    }

    /**
     * The query goes out as one text value; the search kind is set separately by command 86.
     */
    fun searchSearch(text: String, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 85, windowId = bernWindow?.id, {
            text(text)
        }, bernCompletion = bernCompletion)
    }

    fun searchSetKind(kind: App_SearchKind, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 86, windowId = bernWindow?.id, {
            kind.encode(this)
        }, bernCompletion = bernCompletion)
    }

    /**
     * No arguments; nothing here names which recent entries to clear.
     */
    fun searchClearRecent(bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 87, windowId = bernWindow?.id, {
        }, bernCompletion = bernCompletion)
    }

    fun searchNeteaseChanged(on: Boolean, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 88, windowId = bernWindow?.id, {
            bool(on)
        }, bernCompletion = bernCompletion)
    }

    /**
     * Last command, at 89. Numbers run without gaps from 0, and each function's number is
     * hard-coded, so an existing command keeps its meaning only while its number stays the same.
     */
    fun modulesSetEnabled(id: String, enabled: Boolean, bernWindow: BernWindowContext? = null, bernCompletion: ((BernCommandFailure) -> Unit)? = null) {
        BernHost.dispatch(field = 89, windowId = bernWindow?.id, {
            text(id)
            bool(enabled)
        }, bernCompletion = bernCompletion)
    }
}
