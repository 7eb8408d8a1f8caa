/*
 * Runs a loopback control server that turns each JSON line from a client into a session request
 * for the host, then writes back the host's decoded reply. A daemon thread accepts connections and
 * gives each client its own thread. On that thread, `ask` encodes the verb's index in `VERBS` and
 * its parameters with `BernWriter`, keeps the answer callback in `waiting` under a fresh id, and
 * sends the frame through `core.bridge.session`. `complete` later takes the callback out by that
 * id, decodes the reply with `result`, and answers. `waiting` and `requests` are shared between
 * client threads and the main thread, so they are only touched under a lock on `waiting`.
 */
package dev.bern.runtime

import org.json.JSONArray
import org.json.JSONObject
import java.io.Writer
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * The engine's control channel: a socket on loopback, its port from the system property
 * `bern.channel.port` (any free port when unset). One JSON object a line in, such as
 * `{"verb":"ui.activate","target":"page.library"}`, and one a line out. Each verb becomes the
 * session request that [BernHost.receiveSessionRequest] answers; `window.list` the engine
 * answers itself.
 */
class BernChannel internal constructor(private val core: BernCore) {
    /**
     * Port 0, used when the property is unset or not a number, binds any free port. The backlog is
     * 8, and the socket binds only to the loopback address.
     */
    private val server = ServerSocket(
        System.getProperty("bern.channel.port")?.toIntOrNull() ?: 0, 8, InetAddress.getLoopbackAddress(),
    )
    /**
     * Reports the port actually bound, so a caller learns the free port that was chosen.
     */
    val address = "${InetAddress.getLoopbackAddress().hostAddress}:${server.localPort}"
    private var requests = 0L
    /** Requests handed to the host, by request id: their verb and how to answer them. */
    private val waiting = HashMap<Long, Pair<String, (JSONObject) -> Unit>>()

    /** Runs on the main thread after each answer is written, with the verb it answered. */
    var answered: ((String) -> Unit)? = null

    /**
     * The accept loop ends when `accept` throws, as it does once `close` shuts the server.
     */
    init {
        thread(isDaemon = true, name = "bern-channel") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (_: Exception) { break }
                thread(isDaemon = true, name = "bern-channel-client") { serve(socket) }
            }
        }
    }

    fun close() = server.close()

    /**
     * `use` closes the socket when `readLine` returns null because the client has closed its end.
     */
    private fun serve(socket: Socket) = socket.use {
        val input = socket.getInputStream().bufferedReader(Charsets.UTF_8)
        val output = socket.getOutputStream().writer(Charsets.UTF_8)
        while (true) {
            val line = input.readLine() ?: break
            if (line.isBlank()) continue
            // A `var` captured by the answer, so a reply sent later through `complete` carries the
            // id. If the line is not valid JSON, the id stays null and the failure goes out
            // without one.
            var id: Any? = null
            val answer = { json: JSONObject ->
                id?.let { json.put("id", it) }
                write(output, json)
            }
            try {
                val request = JSONObject(line)
                id = request.opt("id")
                ask(request, answer)
            } catch (problem: Exception) {
                // This also catches missing or mistyped keys in `ask`, because `getString`,
                // `getBoolean` and similar calls throw. For example, `ui.activate` without
                // `target` fails here as `invalid_request`.
                answer(failure("invalid_request", problem.message ?: problem.toString()))
            }
        }
    }

    private fun write(output: Writer, json: JSONObject) {
        try {
            // Client threads and the main thread (through `complete`) can write to the same
            // writer, so each line is written and flushed under its lock.
            synchronized(output) {
                output.write(json.toString() + "\n")
                output.flush()
            }
        } catch (_: Exception) {
            // The client has gone; nothing waits for this answer.
        }
        // Still posted when the write failed. For a failure that has no verb, `optString` gives an
        // empty string.
        core.bridge.post { answered?.invoke(json.optString("verb")) }
    }

    private fun ask(request: JSONObject, answer: (JSONObject) -> Unit) {
        val verb = request.getString("verb")
        val number = VERBS.indexOf(verb)
        if (number < 0) return answer(failure("unknown_command", "unknown verb `$verb`"))
        // Posted so that `openWindows` and `facts` are read on the main thread, where `BernCore`
        // changes them.
        if (verb == "window.list") return core.bridge.post { answer(success(verb, windows())) }
        val writer = BernWriter()
        writer.u32(number)
        // The parameters follow the request number. For example,
        // `{"verb":"ui.set_bool","target":"x","value":true}` encodes u32 4, text "x", bool true.
        // Numbers not listed here, such as 0 and 18, send the number alone.
        when (number) {
            1, 3, 7, 20 -> writer.text(request.getString("target"))
            2, 6, 21 -> { writer.text(request.getString("target")); writer.text(request.getString("value")) }
            4 -> { writer.text(request.getString("target")); writer.bool(request.getBoolean("value")) }
            5 -> { writer.text(request.getString("target")); writer.f64(request.getDouble("value")) }
            8 -> writer.text(request.getString("kind"))
            9, 10, 13, 14, 15, 16, 17 -> writer.text(request.getString("window"))
            11 -> {
                writer.text(request.getString("window"))
                writer.text(request.getString("confirmation"))
                writer.u32(request.getInt("decision"))
            }
            19 -> writer.text(request.getString("value"))
        }
        // Ids start at 1 and rise by one under the lock, so concurrent clients never share an id.
        val id = synchronized(waiting) {
            requests += 1
            waiting[requests] = verb to answer
            requests
        }
        core.bridge.session(id, writer.bytes())
    }

    /** The host's reply frame for session request [request]. */
    fun complete(request: Long, bytes: ByteArray) {
        // A reply for an id that is unknown or already answered is ignored.
        val (verb, answer) = synchronized(waiting) { waiting.remove(request) } ?: return
        val reader = BernReader(bytes)
        answer(
            try {
                // The reply frame is a status byte. If it is nonzero, a code text and a message
                // text follow. Otherwise a u32 command number selects the layout that `result`
                // reads. Any decoding error becomes `invalid_reply`, and the verb is added in
                // every case.
                if (reader.u8() != 0) failure(reader.text(), reader.text())
                else success(verb, result(reader.u32(), reader))
            } catch (problem: Exception) {
                failure("invalid_reply", problem.toString())
            }.put("verb", verb),
        )
    }

    /**
     * Fields are read in the host's encoding order, so the order of the `put` calls must match
     * that order.
     */
    private fun result(command: Int, reader: BernReader): Any = when (command) {
        0 -> JSONArray().apply {
            repeat(reader.u32()) {
                put(JSONObject().apply {
                    put("target", reader.text()); put("window", reader.text()); put("role", reader.text())
                    put("label", reader.text()); put("enabled", reader.bool())
                    put("value", reader.optional { reader.text() } ?: JSONObject.NULL)
                    put("refusal", reader.optional { reader.text() } ?: JSONObject.NULL)
                })
            }
        }
        8 -> JSONObject().put("window", reader.text())
        9, 11 -> JSONObject().apply {
            // An outcome index outside the list, such as 5, becomes "unknown". Index 2 is
            // "confirmation_required".
            put("outcome", listOf("closed", "rejected", "confirmation_required").getOrElse(reader.u32()) { "unknown" })
            put("window", reader.text())
            put("confirmation", reader.optional { reader.text() } ?: JSONObject.NULL)
            put("draft_revision", reader.i64())
            put("decisions", JSONArray(reader.list { reader.u32() }))
            put("message", reader.optional { reader.text() } ?: JSONObject.NULL)
            put("reason", reader.optional { reader.text() } ?: JSONObject.NULL)
        }
        18 -> JSONObject().put("language", reader.text())
        else -> JSONObject()
    }

    private fun windows() = JSONArray().apply {
        for ((kind, generation) in core.openWindows()) {
            // A kind with no reported facts counts as 0, so it is neither visible nor focused. A
            // value of 3 means both.
            val facts = core.facts[kind] ?: 0
            put(JSONObject().apply {
                put("window", core.app.kinds[kind]); put("kind", core.app.kinds[kind]); put("generation", generation)
                put("visible", facts and 1 != 0); put("focused", facts and 2 != 0)
            })
        }
    }

    private fun success(verb: String, result: Any) = JSONObject().put("verb", verb).put("ok", true).put("result", result)

    /**
     * A failure carries no verb here. Only `complete` adds one.
     */
    private fun failure(code: String, message: String) = JSONObject().put("ok", false).put("code", code).put("message", message)

    /**
     * A verb's position is the wire number that `ask`'s `when` and `result` rely on, so reordering
     * this list changes the requests the host receives.
     */
    companion object {
        /** The verbs, at the session request number each becomes. */
        val VERBS = listOf(
            "ui.inspect", "ui.activate", "ui.edit", "ui.submit", "ui.set_bool", "ui.set_number", "ui.select",
            "ui.back", "window.open", "window.close", "window.activate", "window.confirm_close", "window.list",
            "window.minimize", "window.restore", "window.maximize", "window.move", "window.resize",
            "language.get", "language.set", "ui.focus", "ui.set_file",
        )
    }
}
