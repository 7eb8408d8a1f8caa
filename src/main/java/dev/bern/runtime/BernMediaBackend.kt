/*
 * Carries out media operations that native sends, on player wrappers kept per id, and reports each
 * outcome back. perform reads a header of request id, player id, source version and operation
 * code. Load, unload and release run without any version check. Every other operation first
 * requires the wrapper's version to equal the header's, so commands meant for an older source are
 * refused. Each request whose header parses is answered exactly once through complete.
 */
package dev.bern.runtime

import android.content.Context
import android.net.Uri
import java.io.File

class BernMediaBackend(private val context: Context) {
    /**
     * Wrappers are created lazily by player() and removed only by operation 7.
     */
    private val players = HashMap<String, BernExoPlayer>()

    /**
     * BernMedia.attach goes through here too, so the views and the commands share one instance per
     * id.
     */
    internal fun player(id: String): BernExoPlayer =
        players.getOrPut(id) { BernExoPlayer(id, context) }

    fun perform(bytes: ByteArray) {
        val reader = BernReader(bytes)
        val request: Long
        val player: String
        val version: Long
        val operation: Int
        try {
            request = reader.u64()
            player = reader.text()
            version = reader.u64()
            operation = reader.u32()
        } catch (_: Exception) {
            return
        }
        try {
            when (operation) {
                0 -> player(player).load(uri(reader.text()), version)
                1 -> player(player).unload(version)
                // Releasing an unknown id does nothing but still completes as a success.
                7 -> players.remove(player)?.release()
                else -> {
                    val instance = player(player)
                    if (instance.version != version) {
                        throw BernCommandFailure(
                            "stale_source",
                            "a newer source is loaded",
                        )
                    }
                    when (operation) {
                        2 -> instance.play()
                        3 -> instance.pause()
                        4 -> instance.seek(reader.i64())
                        5 -> instance.setVolume(reader.f64())
                        6 -> instance.setMuted(reader.u8() != 0)
                        else -> throw BernCommandFailure(
                            "unknown_command",
                            "unknown media operation $operation",
                        )
                    }
                }
            }
            complete(request, null)
        } catch (failure: BernCommandFailure) {
            complete(request, failure)
        } catch (problem: Exception) {
            complete(
                request,
                BernCommandFailure("invalid_request", problem.toString()),
            )
        }
    }

    private fun complete(request: Long, failure: BernCommandFailure?) {
        val writer = BernWriter()
        writer.u64(request)
        // Status byte 0 means success. 1 is followed by the failure's code and message.
        if (failure == null) {
            writer.u8(0)
        } else {
            writer.u8(1)
            writer.text(failure.code)
            writer.text(failure.message)
        }
        BernNative.mediaComplete(BernHost.handle, writer.bytes())
    }

    private fun uri(value: String): Uri {
        // Absolute paths become file URIs. Any other value needs a scheme, so "clip.mp4" is
        // refused.
        if (value.startsWith("/")) return Uri.fromFile(File(value))
        val parsed = Uri.parse(value)
        if (parsed.scheme.isNullOrEmpty()) {
            throw BernCommandFailure("invalid_source", "`$value` is not a media URL")
        }
        return parsed
    }
}
