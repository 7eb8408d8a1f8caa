package dev.bern.runtime

/**
 * The app's half of the engine: its state tables, its commands and its windows' sessions. The
 * engine finds it through java.util.ServiceLoader, the way the native engine found its library.
 */
interface BernApp {
    /** The window kinds, by the index the host sends as `kind`. */
    val kinds: List<String>

    /** Called once when the engine starts, before the first snapshot. */
    fun start(core: BernCore)

    /** Writes the state tables: a u32 count, then each table's u32 id and its encoding. */
    fun states(writer: BernWriter)

    /** Runs command [number]. [reply] answers the command's token; only its first call counts. */
    fun command(number: Int, params: BernReader, reply: (BernCommandFailure?) -> Unit)

    /** The starting record of each session of window kind [kind]: one encoding per field. */
    fun sessions(kind: Int): List<List<ByteArray>>

    /** A window's session field changed to [value]. */
    fun sessionChanged(kind: Int, session: Int, field: Int, value: ByteArray) {}

    /** A button of overlay [overlay] was pressed. */
    fun overlayPressed(overlay: String, button: String) {}

    /** The media notification asked for [name] (play, pause, next, previous). */
    fun nowPlayingCommand(name: String) {}

    /** The engine is stopping. */
    fun stop() {}
}
