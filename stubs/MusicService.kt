// Stand-in for the online music service: a small HTTP server on loopback with its accounts and
// catalog from catalog.json. Sign-in is a plain stand-in that checks its own accounts: an SMS code
// is "sent" to this server's log, and a QR code is "scanned" by opening the address it encodes,
// then confirmed at /login/qr/confirm. Art is a plain placeholder: one solid colour each.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

class MusicService(port: Int = 0, data: File = File("stubs/catalog.json")) {
    private val catalog = JSONObject(data.readText())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16)
    val address = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"
    /** What the service "sent": SMS codes land here and on standard output. */
    val log = mutableListOf<String>()
    private val sessions = HashMap<String, JSONObject>()
    private val codes = HashMap<String, String>()
    private class Qr(val made: Long, var scanner: JSONObject? = null, var token: String? = null)
    private val qrs = HashMap<String, Qr>()

    init {
        server.createContext("/") { exchange -> serve(exchange) }
        // Each call gets its own thread: a player that reads its audio slowly holds up no one else.
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
    }

    fun stop() = server.stop(0)

    private class Failure(val status: Int, message: String) : Exception(message)

    private fun serve(exchange: HttpExchange) = exchange.use {
        val params = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val path = exchange.requestURI.path
        // The catalog is read and changed under one lock; answers are sent outside it.
        val (status, type, body) = synchronized(this) {
            try {
                when {
                    path.startsWith("/art/") -> Triple(200, "image/png", png(path.removePrefix("/art/")))
                    path.startsWith("/audio/") -> Triple(200, "audio/wav", wav(path.removePrefix("/audio/").removeSuffix(".wav")))
                    else -> Triple(200, "application/json", route(path, params + ("token" to token.orEmpty())) {
                        sessions[token] ?: throw Failure(401, "not signed in")
                    }.toString().toByteArray())
                }
            } catch (failure: Failure) {
                Triple(failure.status, "application/json", JSONObject().put("error", failure.message).toString().toByteArray())
            }
        }
        send(exchange, status, type, body)
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun route(path: String, p: Map<String, String>, account: () -> JSONObject): Any = when (path) {
        "/login/qr/key" -> UUID.randomUUID().toString().let { key ->
            qrs[key] = Qr(System.currentTimeMillis())
            JSONObject().put("key", key).put("url", "$address/login/qr/scan?key=$key")
        }
        "/login/qr/scan" -> qr(p).let { qr ->
            qr.scanner = p["account"]?.let { id -> accounts().firstOrNull { it.getLong("id") == id.toLong() } } ?: accounts().first()
            JSONObject().put("state", "scanned")
        }
        "/login/qr/confirm" -> qr(p).let { qr ->
            val scanner = qr.scanner ?: throw Failure(409, "the code was not scanned")
            qr.token = signIn(scanner).getString("token")
            JSONObject().put("state", "confirmed")
        }
        "/login/qr/check" -> qr(p).let { qr ->
            val state = when {
                qr.token != null -> "confirmed"
                qr.scanner != null -> "scanned"
                System.currentTimeMillis() - qr.made > QR_LIFE -> "expired"
                else -> "waiting"
            }
            (qr.scanner?.let(::profile) ?: JSONObject()).put("state", state).put("token", qr.token ?: "")
        }
        "/sms/send" -> {
            val phone = p["phone"].orEmpty()
            accounts().firstOrNull { phone.isNotEmpty() && it.getString("phone") == phone } ?: throw Failure(404, "no account has the phone $phone")
            val code = (1000..9999).random().toString()
            codes[phone] = code
            synchronized(log) { log += "SMS to $phone: your code is $code" }
            println("[music service] SMS to $phone: your code is $code")
            JSONObject()
        }
        "/login/sms" -> {
            val phone = p["phone"].orEmpty()
            if (codes[phone] == null || codes[phone] != p["code"]) throw Failure(403, "wrong or expired code")
            codes.remove(phone)
            signIn(accounts().first { it.getString("phone") == phone })
        }
        "/login/password" -> signIn(check("phone", p["phone"], p["password"]))
        "/login/email" -> signIn(check("email", p["email"], p["password"]))
        "/account" -> profile(account())
        "/logout" -> { account(); sessions.values.removeAll { it === account() }; JSONObject() }
        "/user/playlists" -> account().getLong("id").let { me ->
            val collected = catalog.getJSONObject("collected").optJSONArray(me.toString()).let { a -> List(a?.length() ?: 0) { a!!.getLong(it) } }
            val mine = playlists().filter { it.getLong("owner") == me }.sortedByDescending { it.optBoolean("liked") } +
                collected.mapNotNull { id -> playlists().firstOrNull { it.getLong("id") == id } }
            JSONObject().put("playlists", JSONArray(mine.map { playlist(it, me) }))
        }
        "/playlist" -> find(playlists(), p["id"]).let { list ->
            val owner = accounts().first { it.getLong("id") == list.getLong("owner") }
            val me = sessions[p["token"]]?.getLong("id")
            JSONObject().put("playlist", playlist(list, me)).put("songs", songs(list.getJSONArray("songs")))
                .put("description", list.getString("description")).put("owner", owner.getString("nickname"))
                .put("ownerAvatar", profile(owner).getString("avatar")).put("created", list.getString("created"))
                .put("plays", list.getLong("plays"))
        }
        "/playlist/create" -> account().getLong("id").let { me ->
            val name = p["name"].orEmpty().trim()
            if (name.isEmpty()) throw Failure(400, "a playlist needs a name")
            val list = JSONObject().put("id", (playlists().maxOf { it.getLong("id") } + 1)).put("name", name).put("owner", me)
                .put("songs", JSONArray()).put("description", "").put("created", java.time.LocalDate.now().toString()).put("plays", 0)
            catalog.getJSONArray("playlists").put(list)
            playlist(list, me)
        }
        "/playlist/delete" -> owned(p["id"], account()).let { list ->
            if (list.optBoolean("liked")) throw Failure(403, "the liked songs stay")
            val all = catalog.getJSONArray("playlists")
            all.remove((0 until all.length()).first { all.getJSONObject(it) === list })
            JSONObject()
        }
        "/playlist/add" -> owned(p["id"], account()).let { list ->
            val song = find(allSongs(), p["song"]).getLong("id")
            val songs = list.getJSONArray("songs")
            if ((0 until songs.length()).none { songs.getLong(it) == song }) songs.put(song)
            JSONObject()
        }
        "/playlist/remove" -> owned(p["id"], account()).let { list ->
            val songs = list.getJSONArray("songs")
            (0 until songs.length()).firstOrNull { songs.getLong(it) == p["song"]?.toLongOrNull() }?.let { songs.remove(it) }
                ?: throw Failure(404, "the song is not in the playlist")
            JSONObject()
        }
        "/album" -> find(catalog.getJSONArray("albums").let { a -> List(a.length()) { a.getJSONObject(it) } }, p["id"]).let { album ->
            JSONObject().put("album", album(album)).put("songs", songs(JSONArray(allSongs().filter { it.getLong("album") == album.getLong("id") }.map { it.getLong("id") })))
                .put("description", album.getString("description")).put("artist", artist(album.getLong("artist")).getString("name"))
                .put("released", album.getString("released")).put("company", album.getString("company"))
        }
        "/artist" -> artist(p["id"]?.toLongOrNull() ?: -1).let { artist ->
            val id = artist.getLong("id")
            JSONObject().put("artist", JSONObject().put("id", id).put("name", artist.getString("name")).put("picture", "$address/art/artist-$id.png"))
                .put("songs", songs(JSONArray(allSongs().filter { it.getLong("artist") == id }.map { it.getLong("id") })))
                .put("albums", JSONArray(albums().filter { it.getLong("artist") == id }.map(::album)))
                .put("description", artist.getString("description"))
        }
        "/song/url" -> find(allSongs(), p["id"]).let { song ->
            if (song.optBoolean("unavailable")) throw Failure(404, "this song can't be played")
            val quality = p["quality"].orEmpty().lowercase().takeIf { catalog.getJSONObject("qualities").has(it) } ?: "standard"
            val rate = catalog.getJSONObject("qualities").getInt(quality)
            JSONObject().put("url", "$address/audio/${song.getLong("id")}-$quality.wav").put("preview", song.optBoolean("trial"))
                .put("format", "WAV · ${rate / 1000.0} kHz · 8 bit").put("liked", liked(sessions[p["token"]])?.let { has(it, song.getLong("id")) } ?: false)
        }
        "/song/like" -> liked(account())!!.let { list ->
            val songs = list.getJSONArray("songs")
            val id = find(allSongs(), p["id"]).getLong("id")
            val at = (0 until songs.length()).firstOrNull { songs.getLong(it) == id }
            if (at == null) songs.put(id) else songs.remove(at)
            JSONObject().put("liked", at == null)
        }
        "/song/lyric" -> find(allSongs(), p["id"]).let { song ->
            // Each song's lyric: a line every 12 seconds, each with its translation.
            val words = song.getString("name")
            JSONObject().put("lines", JSONArray((0 until song.getInt("seconds") / 12).map { i ->
                JSONObject().put("time", i * 12.0).put("text", "$words, line ${i + 1}").put("translation", "$words，第 ${i + 1} 行")
            }))
        }
        "/song/comments" -> find(allSongs(), p["id"]).let { song ->
            // Each song has 25 comments, ten to a page.
            val page = p["page"]?.toIntOrNull() ?: 0
            val all = (0 until 25).map { i ->
                val who = accounts()[i % accounts().size]
                JSONObject().put("id", song.getLong("id") * 100 + i).put("user", who.getString("nickname"))
                    .put("avatar", profile(who).getString("avatar")).put("content", "Comment ${i + 1} on ${song.getString("name")}")
                    .put("likes", (25 - i) * 3).put("time", "2025-0${1 + i % 9}-1${i % 10}")
            }
            JSONObject().put("total", all.size).put("comments", JSONArray(all.drop(page * 10).take(10))).put("more", (page + 1) * 10 < all.size)
        }
        "/song/detail" -> find(allSongs(), p["id"]).let { song ->
            val album = find(albums(), song.getLong("album").toString())
            val artist = artist(song.getLong("artist"))
            JSONObject().put("album", album.getString("name")).put("albumCover", "$address/art/album-${album.getLong("id")}.png")
                .put("released", album.getString("released")).put("company", album.getString("company"))
                .put("albumDescription", album.getString("description")).put("artist", artist.getString("name"))
                .put("artistPicture", "$address/art/artist-${artist.getLong("id")}.png").put("artistDescription", artist.getString("description"))
        }
        "/recommend/daily" -> JSONObject().put("songs", songs(catalog.getJSONObject("daily").getJSONArray(account().getLong("id").toString())))
        "/recommend/playlists" -> account().getLong("id").let { me ->
            val picks = catalog.getJSONObject("picks").getJSONArray(me.toString())
            JSONObject().put("playlists", JSONArray((0 until picks.length()).map { playlist(find(playlists(), picks.getLong(it).toString()), me) }))
        }
        "/charts" -> catalog.getJSONArray("charts").let { ids ->
            JSONObject().put("charts", JSONArray((0 until ids.length()).map { playlist(find(playlists(), ids.getLong(it).toString()), null) }))
        }
        "/search/hot" -> JSONObject().put("words", catalog.getJSONArray("hot"))
        "/search" -> p["words"].orEmpty().trim().lowercase().let { words ->
            fun hit(vararg names: String) = words.isNotEmpty() && names.any { it.lowercase().contains(words) }
            when (p["kind"]) {
                "albums" -> JSONObject().put("albums", JSONArray(albums().filter { hit(it.getString("name")) }.map(::album)))
                "artists" -> JSONObject().put("artists", JSONArray(list("artists").filter { hit(it.getString("name")) }.map {
                    JSONObject().put("id", it.getLong("id")).put("name", it.getString("name")).put("picture", "$address/art/artist-${it.getLong("id")}.png")
                }))
                "playlists" -> JSONObject().put("playlists", JSONArray(playlists().filter { hit(it.getString("name")) }.map { playlist(it, null) }))
                else -> JSONObject().put("songs", songs(JSONArray(allSongs().filter {
                    hit(it.getString("name"), artist(it.getLong("artist")).getString("name"), find(albums(), it.getLong("album").toString()).getString("name"))
                }.map { it.getLong("id") })))
            }
        }
        else -> throw Failure(404, "no such call $path")
    }

    private fun list(name: String) = catalog.getJSONArray(name).let { a -> List(a.length()) { a.getJSONObject(it) } }
    private fun playlists() = list("playlists")
    private fun allSongs() = list("songs")
    private fun albums() = list("albums")
    private fun find(items: List<JSONObject>, id: String?) =
        items.firstOrNull { it.getLong("id") == id?.toLongOrNull() } ?: throw Failure(404, "nothing has the id $id")
    private fun artist(id: Long) = find(list("artists"), id.toString())

    private fun owned(id: String?, account: JSONObject) = find(playlists(), id).also {
        if (it.getLong("owner") != account.getLong("id")) throw Failure(403, "not your playlist")
    }

    private fun playlist(list: JSONObject, me: Long?) = JSONObject()
        .put("id", list.getLong("id")).put("name", list.getString("name"))
        .put("cover", "$address/art/playlist-${list.getLong("id")}.png").put("count", list.getJSONArray("songs").length())
        .put("owned", list.getLong("owner") == me).put("liked", list.optBoolean("liked"))

    private fun album(album: JSONObject) = JSONObject().put("id", album.getLong("id")).put("name", album.getString("name"))
        .put("cover", "$address/art/album-${album.getLong("id")}.png").put("artistId", album.getLong("artist"))
        .put("released", album.getString("released"))

    /** The songs with these ids, in this order, as the client sees them. */
    private fun songs(ids: JSONArray) = JSONArray((0 until ids.length()).map { i ->
        val song = find(allSongs(), ids.getLong(i).toString())
        val album = find(albums(), song.getLong("album").toString())
        JSONObject().put("id", song.getLong("id")).put("name", song.getString("name"))
            .put("artists", artist(song.getLong("artist")).getString("name")).put("artistId", song.getLong("artist"))
            .put("album", album.getString("name")).put("albumId", album.getLong("id"))
            .put("cover", "$address/art/album-${album.getLong("id")}.png").put("seconds", song.getInt("seconds"))
            .put("plays", song.getLong("plays")).put("unavailable", song.optBoolean("unavailable"))
    })

    private fun liked(account: JSONObject?) = account?.let { a -> playlists().firstOrNull { it.getLong("owner") == a.getLong("id") && it.optBoolean("liked") } }
    private fun has(list: JSONObject, song: Long) = list.getJSONArray("songs").let { s -> (0 until s.length()).any { s.getLong(it) == song } }

    /** A generated tone as long as the song (30 seconds for a trial clip), at the quality's rate. */
    private fun wav(name: String): ByteArray {
        val song = find(allSongs(), name.substringBefore('-'))
        val rate = catalog.getJSONObject("qualities").optInt(name.substringAfter('-'), 8000)
        val count = rate * (if (song.optBoolean("trial")) 30 else song.getInt("seconds"))
        val pitch = 220.0 + 20 * (song.getLong("id") % 12)
        val out = ByteArrayOutputStream()
        fun le(v: Int, bytes: Int) = repeat(bytes) { out.write(v ushr (8 * it) and 0xFF) }
        out.write("RIFF".toByteArray()); le(36 + count, 4); out.write("WAVEfmt ".toByteArray())
        le(16, 4); le(1, 2); le(1, 2); le(rate, 4); le(rate, 4); le(1, 2); le(8, 2)
        out.write("data".toByteArray()); le(count, 4)
        val samples = ByteArray(count) { i -> (128 + 40 * Math.sin(2 * Math.PI * pitch * i / rate)).toInt().toByte() }
        out.write(samples)
        return out.toByteArray()
    }

    private fun accounts() = catalog.getJSONArray("accounts").let { a -> List(a.length()) { a.getJSONObject(it) } }

    private fun qr(p: Map<String, String>) = qrs[p["key"]] ?: throw Failure(404, "unknown code")

    private fun check(by: String, who: String?, password: String?): JSONObject {
        val account = accounts().firstOrNull { !who.isNullOrEmpty() && it.getString(by) == who } ?: throw Failure(404, "no account for $who")
        if (account.getString("password") != password) throw Failure(403, "wrong password")
        return account
    }

    private fun signIn(account: JSONObject): JSONObject {
        val token = UUID.randomUUID().toString()
        sessions[token] = account
        return profile(account).put("token", token)
    }

    private fun profile(account: JSONObject) = JSONObject()
        .put("id", account.getLong("id")).put("nickname", account.getString("nickname"))
        .put("avatar", "$address/art/avatar-${account.getLong("id")}.png")

    /** A plain 8x8 placeholder picture in one colour, taken from the account or the name. */
    private fun png(name: String): ByteArray {
        val id = name.substringAfter("avatar-").substringBefore('.').toLongOrNull()
        val colour = accounts().firstOrNull { it.getLong("id") == id }?.getString("color")?.removePrefix("#")?.toInt(16)
            ?: (name.hashCode() and 0xFFFFFF)
        val row = byteArrayOf(0) + ByteArray(24) { i -> (colour shr (16 - 8 * (i % 3)) and 0xFF).toByte() }
        val pixels = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { z -> repeat(8) { z.write(row) } } }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, body: ByteArray) {
            out.write(int(body.size)); val typed = type.toByteArray() + body; out.write(typed)
            out.write(int(CRC32().apply { update(typed) }.value.toInt()))
        }
        chunk("IHDR", int(8) + int(8) + byteArrayOf(8, 2, 0, 0, 0))
        chunk("IDAT", pixels.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun int(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())

    companion object {
        const val QR_LIFE = 120_000L

        /** Runs the service on its own: `stubs` port (0 for any free one). */
        @JvmStatic
        fun main(args: Array<String>) {
            println("music service at ${MusicService(args.firstOrNull()?.toInt() ?: 0).address}")
        }
    }
}
