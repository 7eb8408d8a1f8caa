/*
 * Defines one large immutable snapshot of app state and its binary form. encode writes every
 * property to a BernWriter, and the companion decode rebuilds an instance from a BernReader by
 * reading the same values back in the same order. encode writes no field names or markers between
 * values, so position alone identifies each value. The two methods must therefore stay in lockstep
 * with each other and with the constructor's parameter order. Lists go out as a u32 count followed
 * by each element, and nullable members as a u8 tag of 0 or 1 followed by the value when present.
 * Nested types delegate to their own encode and decode, and decoding builds every value into a
 * local before calling the constructor once at the end.
 */
package com.jalralix.enji

import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernWriter

/**
 * Every property is a val and every collection is typed as a read-only List, so a changed state
 * means building a new instance, for example with the generated copy(). The generated equals
 * compares all properties. Parameter order carries no meaning for Kotlin callers using named
 * arguments, but decode passes its values positionally and relies on it.
 */
data class App_EnjiState(
    val login: App_Login,
    val nickname: String,
    val avatar: App_MediaSource,
    val qr: App_MediaSource,
    val scanner: String,
    val scannerAvatar: App_MediaSource,
    val signInWay: App_SignInWay,
    val signing: Boolean,
    val signInError: String,
    val smsWait: Long,
    val mine: List<App_Playlist>,
    val likedList: App_Playlist?,
    val created: List<App_Playlist>,
    val hasCreated: Boolean,
    val collected: List<App_Playlist>,
    val hasCollected: Boolean,
    val defaultPlaylist: Long,
    val detail: App_Detail,
    val album: App_Album?,
    val albumSongs: List<App_Song>,
    val albumDescription: String,
    val albumArtist: String,
    val albumMeta: String,
    val albumLoading: Boolean,
    val artist: App_Artist?,
    val artistSongs: List<App_Song>,
    val artistAlbums: List<App_Album>,
    val artistDescription: String,
    val artistLoading: Boolean,
    val opened: App_Playlist?,
    val openedSongs: List<App_Song>,
    val openedDescription: String,
    val openedLoading: Boolean,
    val openedOwner: String,
    val openedOwnerAvatar: App_MediaSource,
    val openedMeta: String,
    val openedOwned: Boolean,
    val openedIsDefault: Boolean,
    val order: App_SongOrder,
    val showPlays: Boolean,
    val local: List<App_Song>,
    val hasLocal: Boolean,
    val localCount: Long,
    val localHours: Long,
    val localMinutes: Long,
    val folders: List<App_Folder>,
    val hasFolders: Boolean,
    val scanning: Boolean,
    val scanDone: Long,
    val scanTotal: Long,
    val autoMatching: Boolean,
    val matchDone: Long,
    val matchTotal: Long,
    val matching: App_Song?,
    val matchCandidates: List<App_Song>,
    val matchLoading: Boolean,
    val hasMatchCandidates: Boolean,
    val phoneFolder: String,
    val history: List<App_Played>,
    val hasHistory: Boolean,
    val adding: App_Song?,
    val deleting: App_Playlist?,
    val naming: Boolean,
    val current: App_Song?,
    val currentId: Long,
    val currentLiked: Boolean,
    val queue: List<App_Song>,
    val queueAt: Long,
    val mode: App_PlayMode,
    val playing: Boolean,
    val buffering: Boolean,
    val preview: Boolean,
    val plugins: List<App_Plugin>,
    val hasPlugins: Boolean,
    val offers: List<App_Offer>,
    val hasOffers: Boolean,
    val offersLoading: Boolean,
    val coverPulse: Long,
    val downloads: List<App_Download>,
    val hasDownloads: Boolean,
    val format: String,
    val lyricNow: String,
    val lyricNowTranslation: String,
    val lyricNext: String,
    val progress: Double,
    val elapsed: String,
    val total: String,
    val volume: Double,
    val lyrics: List<App_LyricLine>,
    val hasLyrics: Boolean,
    val line: Long,
    val scrollTo: Long,
    val scrollTick: Long,
    val browsing: Boolean,
    val panel: App_Panel,
    val panelOpen: Boolean,
    val comments: List<App_Comment>,
    val commentsTotal: Long,
    val commentsLoading: Boolean,
    val commentsMore: Boolean,
    val details: App_Details?,
    val detailsLoading: Boolean,
    val netease: Boolean,
    val onlineInfo: Boolean,
    val quality: App_Quality,
    val showTranslation: Boolean,
    val backdrop: Boolean,
    val showFormat: Boolean,
    val coverLyrics: Boolean,
    val desktopLyrics: Boolean,
    val desktopLyricsLocked: Boolean,
    val desktopLyricsSupported: Boolean,
    val phone: Boolean,
    val appearance: App_Appearance,
    val notice: String,
    val noticeKey: Long,
    val hasNotice: Boolean,
    val error: String,
    val errorKey: Long,
    val hasError: Boolean,
    val folderRefused: Boolean,
    val folderRefusedKey: Long,
) {
    // Appends each property to writer in declaration order, with no separators, and returns
    // nothing. The caller owns the writer and whatever it fills. Anything inserted, removed or
    // reordered here must be mirrored at the same position in decode, or every later value is read
    // from the wrong offset.
    fun encode(writer: BernWriter) {
        login.encode(writer)
        writer.text(nickname)
        avatar.encode(writer)
        qr.encode(writer)
        writer.text(scanner)
        scannerAvatar.encode(writer)
        signInWay.encode(writer)
        writer.bool(signing)
        writer.text(signInError)
        writer.i64(smsWait)
        // Lists are written as a count followed by the elements. If mine holds two playlists, this
        // writes u32 2 and then two App_Playlist encodings; an empty list writes only u32 0. The
        // count comes from size, and the loop then writes exactly that many elements.
        writer.u32(mine.size)
        for (x in mine) x.encode(writer)
        // likedList is a val, so the null check smart-casts it and encode is called without !!. A
        // null writes the single byte 0. A present value writes 1 and then the playlist, which is
        // the pair of cases decode's when accepts.
        if (likedList == null) writer.u8(0) else {
            writer.u8(1)
            likedList.encode(writer)
        }
        writer.u32(created.size)
        for (x in created) x.encode(writer)
        // hasCreated is written as its own bool rather than derived from created. Nothing in
        // either method ties it to the list being non-empty, and the same holds for hasCollected,
        // hasLocal and the other has flags.
        writer.bool(hasCreated)
        writer.u32(collected.size)
        for (x in collected) x.encode(writer)
        writer.bool(hasCollected)
        writer.i64(defaultPlaylist)
        // Non-null nested types such as detail, order, mode, panel, quality and appearance write
        // only their own encoding, with no presence byte before them.
        detail.encode(writer)
        if (album == null) writer.u8(0) else {
            writer.u8(1)
            album.encode(writer)
        }
        // albumSongs, albumDescription, albumArtist and albumMeta follow the album tag whether or
        // not album was null, so their position on the wire never shifts.
        writer.u32(albumSongs.size)
        for (x in albumSongs) x.encode(writer)
        writer.text(albumDescription)
        writer.text(albumArtist)
        writer.text(albumMeta)
        writer.bool(albumLoading)
        if (artist == null) writer.u8(0) else {
            writer.u8(1)
            artist.encode(writer)
        }
        writer.u32(artistSongs.size)
        for (x in artistSongs) x.encode(writer)
        writer.u32(artistAlbums.size)
        for (x in artistAlbums) x.encode(writer)
        writer.text(artistDescription)
        writer.bool(artistLoading)
        // The opened group mixes an optional, a list, texts, a nested media source and bools. Each
        // keeps a fixed slot, so a null opened still leaves openedSongs and the rest in place.
        if (opened == null) writer.u8(0) else {
            writer.u8(1)
            opened.encode(writer)
        }
        writer.u32(openedSongs.size)
        for (x in openedSongs) x.encode(writer)
        writer.text(openedDescription)
        writer.bool(openedLoading)
        writer.text(openedOwner)
        openedOwnerAvatar.encode(writer)
        writer.text(openedMeta)
        writer.bool(openedOwned)
        writer.bool(openedIsDefault)
        order.encode(writer)
        writer.bool(showPlays)
        writer.u32(local.size)
        for (x in local) x.encode(writer)
        writer.bool(hasLocal)
        // The local totals go out as three separate i64 values. This method neither computes them
        // nor checks them against the local list.
        writer.i64(localCount)
        writer.i64(localHours)
        writer.i64(localMinutes)
        writer.u32(folders.size)
        for (x in folders) x.encode(writer)
        writer.bool(hasFolders)
        writer.bool(scanning)
        // Progress counters are written as plain i64 pairs, with no check here that done stays at
        // or under total.
        writer.i64(scanDone)
        writer.i64(scanTotal)
        writer.bool(autoMatching)
        writer.i64(matchDone)
        writer.i64(matchTotal)
        if (matching == null) writer.u8(0) else {
            writer.u8(1)
            matching.encode(writer)
        }
        writer.u32(matchCandidates.size)
        for (x in matchCandidates) x.encode(writer)
        writer.bool(matchLoading)
        writer.bool(hasMatchCandidates)
        writer.text(phoneFolder)
        writer.u32(history.size)
        for (x in history) x.encode(writer)
        writer.bool(hasHistory)
        // Two optionals in a row each carry their own tag. With adding absent and deleting
        // present, this writes 0, then 1, then the playlist.
        if (adding == null) writer.u8(0) else {
            writer.u8(1)
            adding.encode(writer)
        }
        if (deleting == null) writer.u8(0) else {
            writer.u8(1)
            deleting.encode(writer)
        }
        writer.bool(naming)
        if (current == null) writer.u8(0) else {
            writer.u8(1)
            current.encode(writer)
        }
        // currentId is written separately from current, so the pair can disagree on the wire;
        // decode restores both exactly as sent.
        writer.i64(currentId)
        writer.bool(currentLiked)
        writer.u32(queue.size)
        for (x in queue) x.encode(writer)
        writer.i64(queueAt)
        mode.encode(writer)
        writer.bool(playing)
        writer.bool(buffering)
        writer.bool(preview)
        writer.u32(plugins.size)
        for (x in plugins) x.encode(writer)
        writer.bool(hasPlugins)
        // offers, like every list, carries its own count, so one list's length never affects where
        // the next list starts.
        writer.u32(offers.size)
        for (x in offers) x.encode(writer)
        writer.bool(hasOffers)
        writer.bool(offersLoading)
        writer.i64(coverPulse)
        writer.u32(downloads.size)
        for (x in downloads) x.encode(writer)
        writer.bool(hasDownloads)
        writer.text(format)
        writer.text(lyricNow)
        writer.text(lyricNowTranslation)
        writer.text(lyricNext)
        // progress and volume are written as f64 without any clamping here; whatever Double is
        // held is handed to the writer.
        writer.f64(progress)
        writer.text(elapsed)
        writer.text(total)
        writer.f64(volume)
        writer.u32(lyrics.size)
        for (x in lyrics) x.encode(writer)
        writer.bool(hasLyrics)
        writer.i64(line)
        writer.i64(scrollTo)
        writer.i64(scrollTick)
        writer.bool(browsing)
        panel.encode(writer)
        writer.bool(panelOpen)
        writer.u32(comments.size)
        for (x in comments) x.encode(writer)
        writer.i64(commentsTotal)
        writer.bool(commentsLoading)
        writer.bool(commentsMore)
        // details uses the same 0 or 1 tag as the other optionals and is followed by
        // detailsLoading in either case.
        if (details == null) writer.u8(0) else {
            writer.u8(1)
            details.encode(writer)
        }
        writer.bool(detailsLoading)
        writer.bool(netease)
        writer.bool(onlineInfo)
        quality.encode(writer)
        writer.bool(showTranslation)
        writer.bool(backdrop)
        writer.bool(showFormat)
        writer.bool(coverLyrics)
        writer.bool(desktopLyrics)
        writer.bool(desktopLyricsLocked)
        writer.bool(desktopLyricsSupported)
        writer.bool(phone)
        appearance.encode(writer)
        // notice and error each travel as a text, an i64 key and a has flag, all written as
        // separate values in that order.
        writer.text(notice)
        writer.i64(noticeKey)
        writer.bool(hasNotice)
        writer.text(error)
        writer.i64(errorKey)
        writer.bool(hasError)
        writer.bool(folderRefused)
        // folderRefusedKey is the last value written. decode reads it last too, and nothing after
        // it marks the end of the state.
        writer.i64(folderRefusedKey)
    }

    companion object {
        @Throws(BernDecodeError::class)
        fun decode(reader: BernReader): App_EnjiState {
            // Reading starts with login because encode writes it first. Each local is named after
            // the property it feeds, so the positional constructor call at the end can be checked
            // against the declaration.
            val fieldLogin = App_Login.decode(reader)
            val fieldNickname = reader.text()
            val fieldAvatar = App_MediaSource.decode(reader)
            val fieldQr = App_MediaSource.decode(reader)
            val fieldScanner = reader.text()
            val fieldScannerAvatar = App_MediaSource.decode(reader)
            val fieldSignInWay = App_SignInWay.decode(reader)
            val fieldSigning = reader.bool()
            val fieldSignInError = reader.text()
            val fieldSmsWait = reader.i64()
            // count is one var reused for every list, so each length must be read immediately
            // before its own elements. Reading it anywhere else would pair a count with the wrong
            // list.
            var count = reader.u32()
            // The negative check rejects the count before it reaches ArrayList, whose constructor
            // throws IllegalArgumentException for a negative capacity. A bad length therefore
            // surfaces as BernDecodeError instead.
            if (count < 0) throw BernDecodeError("invalid list length")
            // The list is presized to count and then filled by repeat. A count of 3 performs
            // exactly three App_Playlist.decode calls, and a count of 0 yields an empty list
            // without reading anything more.
            val fieldMine = ArrayList<App_Playlist>(count)
            repeat(count) {
                fieldMine.add(App_Playlist.decode(reader))
            }
            // The tag byte decides what follows: 0 gives null and reads nothing more, 1 decodes a
            // playlist, and any other value such as 2 throws.
            val tagLikedList = reader.u8()
            val fieldLikedList = when (tagLikedList) { 0 -> null; 1 ->App_Playlist.decode(reader)
                else -> throw BernDecodeError("invalid optional")
            }
            count = reader.u32()
            if (count < 0) throw BernDecodeError("invalid list length")
            val fieldCreated = ArrayList<App_Playlist>(count)
            repeat(count) {
                fieldCreated.add(App_Playlist.decode(reader))
            }
            // hasCreated is read after the created elements, matching encode, and is taken as sent
            // even if it disagrees with the list's size.
            val fieldHasCreated = reader.bool()
            count = reader.u32()
            if (count < 0) throw BernDecodeError("invalid list length")
            val fieldCollected = ArrayList<App_Playlist>(count)
            repeat(count) {
                fieldCollected.add(App_Playlist.decode(reader))
            }
            val fieldHasCollected = reader.bool()
            val fieldDefaultPlaylist = reader.i64()
            // detail has no presence tag, so it is decoded directly, unlike album just below.
            val fieldDetail = App_Detail.decode(reader)
            val tagAlbum = reader.u8()
            val fieldAlbum = when (tagAlbum) { 0 -> null; 1 ->App_Album.decode(reader)
                else -> throw BernDecodeError("invalid optional")
            }
            count = reader.u32()
            if (count < 0) throw BernDecodeError("invalid list length")
            val fieldAlbumSongs = ArrayList<App_Song>(count)
            repeat(count) {
                fieldAlbumSongs.add(App_Song.decode(reader))
            }
            val fieldAlbumDescription = reader.text()
            val fieldAlbumArtist = reader.text()
            val fieldAlbumMeta = reader.text()
            val fieldAlbumLoading = reader.bool()
            val tagArtist = reader.u8()
            val fieldArtist = when (tagArtist) { 0 -> null; 1 ->App_Artist.decode(reader)
                else -> throw BernDecodeError("invalid optional")
            }
            count = reader.u32()
            if (count < 0) throw BernDecodeError("invalid list length")
            val fieldArtistSongs = ArrayList<App_Song>(count)
            repeat(count) {
                fieldArtistSongs.add(App_Song.decode(reader))
            }
            count = reader.u32()
            if (count < 0) throw BernDecodeError("invalid list length")
            val fieldArtistAlbums = ArrayList<App_Album>(count)
            repeat(count) {
                fieldArtistAlbums.add(App_Album.decode(reader))
            }
            val fieldArtistDescription = reader.text()
            val fieldArtistLoading = reader.bool()
            val tagOpened = reader.u8()
            val fieldOpened = when (tagOpened) { 0 -> null; 1 ->App_Playlist.decode(reader)
                else -> throw BernDecodeError("invalid optional")
            }
            count = reader.u32()
            if (count < 0) throw BernDecodeError("invalid list length")
            val fieldOpenedSongs = ArrayList<App_Song>(count)
            repeat(count) {
                fieldOpenedSongs.add(App_Song.decode(reader))
            }
            val fieldOpenedDescription = reader.text()
            val fieldOpenedLoading = reader.bool()
            val fieldOpenedOwner = reader.text()
            val fieldOpenedOwnerAvatar = App_MediaSource.decode(reader)
            val fieldOpenedMeta = reader.text()
            val fieldOpenedOwned = reader.bool()
            val fieldOpenedIsDefault = reader.bool()
            val fieldOrder = App_SongOrder.decode(reader)
            val fieldShowPlays = reader.bool()
            count = reader.u32()
            if (count < 0) throw BernDecodeError("invalid list length")
            val fieldLocal = ArrayList<App_Song>(count)
            repeat(count) {
                fieldLocal.add(App_Song.decode(reader))
            }
            val fieldHasLocal = reader.bool()
            val fieldLocalCount = reader.i64()
            val fieldLocalHours = reader.i64()
            val fieldLocalMinutes = reader.i64()
            count = reader.u32()
            if (count < 0) throw BernDecodeError("invalid list length")
            val fieldFolders = ArrayList<App_Folder>(count)
            repeat(count) {
                fieldFolders.add(App_Folder.decode(reader))
            }
            val fieldHasFolders = reader.bool()
            val fieldScanning = reader.bool()
            // scanDone and scanTotal come back as raw i64 values, with no ordering check between
            // them.
            val fieldScanDone = reader.i64()
            val fieldScanTotal = reader.i64()
            val fieldAutoMatching = reader.bool()
            val fieldMatchDone = reader.i64()
            val fieldMatchTotal = reader.i64()
            val tagMatching = reader.u8()
            val fieldMatching = when (tagMatching) { 0 -> null; 1 ->App_Song.decode(reader)
                else -> throw BernDecodeError("invalid optional")
            }
            count = reader.u32()
            if (count < 0) throw BernDecodeError("invalid list length")
            val fieldMatchCandidates = ArrayList<App_Song>(count)
            repeat(count) {
                fieldMatchCandidates.add(App_Song.decode(reader))
            }
            val fieldMatchLoading = reader.bool()
            val fieldHasMatchCandidates = reader.bool()
            val fieldPhoneFolder = reader.text()
            count = reader.u32()
            if (count < 0) throw BernDecodeError("invalid list length")
            val fieldHistory = ArrayList<App_Played>(count)
            repeat(count) {
                fieldHistory.add(App_Played.decode(reader))
            }
            val fieldHasHistory = reader.bool()
            val tagAdding = reader.u8()
            // adding and deleting each read their own tag byte. The bytes 0 then 1 restore adding
            // as null and deleting as a decoded playlist.
            val fieldAdding = when (tagAdding) { 0 -> null; 1 ->App_Song.decode(reader)
                else -> throw BernDecodeError("invalid optional")
            }
            val tagDeleting = reader.u8()
            val fieldDeleting = when (tagDeleting) { 0 -> null; 1 ->App_Playlist.decode(reader)
                else -> throw BernDecodeError("invalid optional")
            }
            val fieldNaming = reader.bool()
            val tagCurrent = reader.u8()
            val fieldCurrent = when (tagCurrent) { 0 -> null; 1 ->App_Song.decode(reader)
                else -> throw BernDecodeError("invalid optional")
            }
            // currentId is read after current whether or not current was null, because encode
            // writes it unconditionally.
            val fieldCurrentId = reader.i64()
            val fieldCurrentLiked = reader.bool()
            count = reader.u32()
            if (count < 0) throw BernDecodeError("invalid list length")
            val fieldQueue = ArrayList<App_Song>(count)
            repeat(count) {
                fieldQueue.add(App_Song.decode(reader))
            }
            val fieldQueueAt = reader.i64()
            val fieldMode = App_PlayMode.decode(reader)
            val fieldPlaying = reader.bool()
            val fieldBuffering = reader.bool()
            val fieldPreview = reader.bool()
            count = reader.u32()
            if (count < 0) throw BernDecodeError("invalid list length")
            val fieldPlugins = ArrayList<App_Plugin>(count)
            repeat(count) {
                fieldPlugins.add(App_Plugin.decode(reader))
            }
            val fieldHasPlugins = reader.bool()
            count = reader.u32()
            if (count < 0) throw BernDecodeError("invalid list length")
            val fieldOffers = ArrayList<App_Offer>(count)
            repeat(count) {
                fieldOffers.add(App_Offer.decode(reader))
            }
            val fieldHasOffers = reader.bool()
            val fieldOffersLoading = reader.bool()
            val fieldCoverPulse = reader.i64()
            count = reader.u32()
            if (count < 0) throw BernDecodeError("invalid list length")
            val fieldDownloads = ArrayList<App_Download>(count)
            repeat(count) {
                fieldDownloads.add(App_Download.decode(reader))
            }
            val fieldHasDownloads = reader.bool()
            val fieldFormat = reader.text()
            val fieldLyricNow = reader.text()
            val fieldLyricNowTranslation = reader.text()
            val fieldLyricNext = reader.text()
            // progress and volume are read back as f64 with no range check, so callers receive
            // exactly the Doubles that were encoded.
            val fieldProgress = reader.f64()
            val fieldElapsed = reader.text()
            val fieldTotal = reader.text()
            val fieldVolume = reader.f64()
            count = reader.u32()
            if (count < 0) throw BernDecodeError("invalid list length")
            val fieldLyrics = ArrayList<App_LyricLine>(count)
            repeat(count) {
                fieldLyrics.add(App_LyricLine.decode(reader))
            }
            val fieldHasLyrics = reader.bool()
            // line, scrollTo and scrollTick are three consecutive i64 reads. Because they share a
            // type, swapping two would still compile but silently exchange their values.
            val fieldLine = reader.i64()
            val fieldScrollTo = reader.i64()
            val fieldScrollTick = reader.i64()
            val fieldBrowsing = reader.bool()
            val fieldPanel = App_Panel.decode(reader)
            val fieldPanelOpen = reader.bool()
            count = reader.u32()
            if (count < 0) throw BernDecodeError("invalid list length")
            val fieldComments = ArrayList<App_Comment>(count)
            repeat(count) {
                fieldComments.add(App_Comment.decode(reader))
            }
            val fieldCommentsTotal = reader.i64()
            val fieldCommentsLoading = reader.bool()
            val fieldCommentsMore = reader.bool()
            // A tag of 1 decodes App_Details; 0 leaves details null, and detailsLoading is read
            // next either way.
            val tagDetails = reader.u8()
            val fieldDetails = when (tagDetails) { 0 -> null; 1 ->App_Details.decode(reader)
                else -> throw BernDecodeError("invalid optional")
            }
            val fieldDetailsLoading = reader.bool()
            val fieldNetease = reader.bool()
            val fieldOnlineInfo = reader.bool()
            val fieldQuality = App_Quality.decode(reader)
            val fieldShowTranslation = reader.bool()
            val fieldBackdrop = reader.bool()
            val fieldShowFormat = reader.bool()
            val fieldCoverLyrics = reader.bool()
            val fieldDesktopLyrics = reader.bool()
            val fieldDesktopLyricsLocked = reader.bool()
            val fieldDesktopLyricsSupported = reader.bool()
            val fieldPhone = reader.bool()
            val fieldAppearance = App_Appearance.decode(reader)
            val fieldNotice = reader.text()
            val fieldNoticeKey = reader.i64()
            val fieldHasNotice = reader.bool()
            val fieldError = reader.text()
            val fieldErrorKey = reader.i64()
            val fieldHasError = reader.bool()
            val fieldFolderRefused = reader.bool()
            // folderRefusedKey is the final read. This function does not check that the reader is
            // exhausted, so any bytes after it are left unread.
            val fieldFolderRefusedKey = reader.i64()
            // The constructor is called positionally, so the argument order must equal the
            // property order. Neighbours of the same type, such as fieldMatchDone and
            // fieldMatchTotal or fieldOpenedOwned and fieldOpenedIsDefault, would compile if
            // swapped, and the mistake would show up only as wrong data.
            return App_EnjiState(fieldLogin, fieldNickname, fieldAvatar, fieldQr, fieldScanner, fieldScannerAvatar, fieldSignInWay, fieldSigning, fieldSignInError, fieldSmsWait, fieldMine, fieldLikedList, fieldCreated, fieldHasCreated, fieldCollected, fieldHasCollected, fieldDefaultPlaylist, fieldDetail, fieldAlbum, fieldAlbumSongs, fieldAlbumDescription, fieldAlbumArtist, fieldAlbumMeta, fieldAlbumLoading, fieldArtist, fieldArtistSongs, fieldArtistAlbums, fieldArtistDescription, fieldArtistLoading, fieldOpened, fieldOpenedSongs, fieldOpenedDescription, fieldOpenedLoading, fieldOpenedOwner, fieldOpenedOwnerAvatar, fieldOpenedMeta, fieldOpenedOwned, fieldOpenedIsDefault, fieldOrder, fieldShowPlays, fieldLocal, fieldHasLocal, fieldLocalCount, fieldLocalHours, fieldLocalMinutes, fieldFolders, fieldHasFolders, fieldScanning, fieldScanDone, fieldScanTotal, fieldAutoMatching, fieldMatchDone, fieldMatchTotal, fieldMatching, fieldMatchCandidates, fieldMatchLoading, fieldHasMatchCandidates, fieldPhoneFolder, fieldHistory, fieldHasHistory, fieldAdding, fieldDeleting, fieldNaming, fieldCurrent, fieldCurrentId, fieldCurrentLiked, fieldQueue, fieldQueueAt, fieldMode, fieldPlaying, fieldBuffering, fieldPreview, fieldPlugins, fieldHasPlugins, fieldOffers, fieldHasOffers, fieldOffersLoading, fieldCoverPulse, fieldDownloads, fieldHasDownloads, fieldFormat, fieldLyricNow, fieldLyricNowTranslation, fieldLyricNext, fieldProgress, fieldElapsed, fieldTotal, fieldVolume, fieldLyrics, fieldHasLyrics, fieldLine, fieldScrollTo, fieldScrollTick, fieldBrowsing, fieldPanel, fieldPanelOpen, fieldComments, fieldCommentsTotal, fieldCommentsLoading, fieldCommentsMore, fieldDetails, fieldDetailsLoading, fieldNetease, fieldOnlineInfo, fieldQuality, fieldShowTranslation, fieldBackdrop, fieldShowFormat, fieldCoverLyrics, fieldDesktopLyrics, fieldDesktopLyricsLocked, fieldDesktopLyricsSupported, fieldPhone, fieldAppearance, fieldNotice, fieldNoticeKey, fieldHasNotice, fieldError, fieldErrorKey, fieldHasError, fieldFolderRefused, fieldFolderRefusedKey)
        }
    }
}
