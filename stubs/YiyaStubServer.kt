/*
 * Stand-in for the app's backend (the server behind YiyaClient.BASE_URL), which can't be had here.
 * A JDK HttpServer with in-memory state that answers every endpoint of core/network/YiyaApi.kt in
 * the Envelope format, plus uploads/apk/version.json, the APK it names, generated solid-colour
 * covers and generated WAV media. Run main() for a port of this machine; tests call start(0).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class YiyaStubServer(port: Int = 0) {
    class User(val id: Long, val phone: String) {
        var member = false
        var trials = 3
        var used = 0
        val favorites = LinkedHashMap<Long, Long>()       // videoId -> createdAt
        val progress = LinkedHashMap<Long, Pair<Long, Long>>() // albumId -> (videoId, sec)
        val devices = LinkedHashMap<String, Triple<String, String, Long>>() // deviceNo -> (name, os, boundAt)
    }
    class Album(val id: Long, val name: String, val type: String, val category: Long, val color: Int, val episodes: Int)

    val categories = mapOf(1L to ("启蒙儿歌" to "ENGLISH"), 2L to ("自然拼读" to "ENGLISH"), 3L to ("国学经典" to "CHINESE"), 4L to ("汉字故事" to "CHINESE"))
    val albums = listOf(
        Album(11, "ABC Song", "ENGLISH", 1, 0x4DA8DA, 3), Album(12, "Twinkle Star", "ENGLISH", 1, 0xF0918F, 2),
        Album(21, "Phonics A-Z", "ENGLISH", 2, 0x7AC074, 4), Album(31, "三字经", "CHINESE", 3, 0xE8823A, 3),
        Album(41, "汉字的故事", "CHINESE", 4, 0x9B7ACB, 2),
    )
    val smsCodes = HashMap<String, String>()
    val users = HashMap<String, User>()
    val access = HashMap<String, Pair<User, Long>>()   // token -> (user, expireAt)
    val refresh = HashMap<String, Pair<User, Long>>()
    val guestTrials = HashMap<String, Int>()
    val redeemCodes = mutableSetOf("XT2026VIP", "XT2026KID")
    var accessTtlMs = 60_000L
    var versionCode = 1
    var minVersionCode = 1
    var forceUpdate = true
    var failPath: String? = null   // requests under this path answer a server error
    var offline = false   // API requests get no answer, as with no network
    private var nextUser = 1L
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port get() = server.address.port
    val baseUrl get() = "http://127.0.0.1:$port/"

    fun start(): YiyaStubServer { server.createContext("/") { ex -> synchronized(this) { handle(ex) } }; server.start(); return this }
    fun stop() = server.stop(0)

    private fun videoId(album: Long, index: Int) = album * 100 + index
    private fun host(ex: HttpExchange) = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port") + "/"

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        if (offline && path.startsWith("app/")) return ex.close()
        val method = ex.requestMethod
        val body = ex.requestBody.readBytes().decodeToString()
        val json = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
        fun str(k: String) = json[k]?.jsonPrimitive?.content.orEmpty()
        val device = ex.requestHeaders.getFirst("X-Device-Id") ?: "unknown-device"
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val session = bearer?.let { access[it] }
        val user = session?.takeIf { it.second > System.currentTimeMillis() }?.first
        when {
            path == "uploads/apk/version.json" -> return send(ex, 200, buildJsonObject {
                put("versionCode", versionCode); put("versionName", "1.$versionCode"); put("minVersionCode", minVersionCode)
                put("downloadUrl", host(ex) + "uploads/apk/xuetang.apk"); put("notes", "新版本"); put("forceUpdate", forceUpdate)
            }.toString().toByteArray(), "application/json")
            path == "uploads/apk/xuetang.apk" -> return send(ex, 200, ByteArray(64 * 1024) { (it % 251).toByte() }, "application/vnd.android.package-archive")
            path.startsWith("covers/") -> return send(ex, 200, cover(albums.first { it.id == path.removePrefix("covers/").removeSuffix(".png").toLong() }.color), "image/png")
            path.startsWith("media/") -> return send(ex, 200, wav(), "audio/wav")
        }
        if (failPath?.let { path.startsWith(it) } == true) return envelope(ex, 500, "服务器繁忙，请稍后重试", JsonNull)
        if (session != null && user == null && !path.startsWith("app/auth/")) return envelope(ex, 4010, "登录已过期", JsonNull)
        val seg = path.split('/')
        when {
            path == "app/auth/sms-code" -> {
                val code = (1000..9999).random().toString()
                smsCodes[str("phone")] = code
                envelope(ex, 0, "ok", buildJsonObject { put("success", true); put("mockCode", code) })
            }
            path == "app/auth/login" -> {
                val phone = str("phone")
                if (smsCodes[phone] == null || smsCodes[phone] != str("smsCode")) return envelope(ex, 4001, "验证码错误", JsonNull)
                smsCodes.remove(phone)
                val u = users.getOrPut(phone) { User(nextUser++, phone) }
                u.devices[device] = Triple(str("deviceName"), str("osType"), u.devices[device]?.third ?: System.currentTimeMillis())
                envelope(ex, 0, "ok", JsonObject(tokens(u).jsonObject + ("user" to userJson(u))))
            }
            path == "app/auth/refresh" -> {
                val r = refresh.remove(str("refreshToken"))?.takeIf { it.second > System.currentTimeMillis() }
                    ?: return envelope(ex, 4011, "请重新登录", JsonNull)
                envelope(ex, 0, "ok", tokens(r.first))
            }
            path == "app/auth/logout" -> { refresh.remove(str("refreshToken")); access.remove(bearer); envelope(ex, 0, "ok", JsonNull) }
            path == "app/trial-remaining" -> envelope(ex, 0, "ok", buildJsonObject {
                put("loggedIn", user != null); put("isMember", user?.member == true)
                put("remaining", user?.trials ?: guestTrials.getOrPut(device) { 3 })
            })
            path == "app/home" -> {
                val type = ex.requestURI.query.orEmpty().substringAfter("type=")
                envelope(ex, 0, "ok", JsonArray(categories.filter { it.value.second == type }.map { (id, c) ->
                    buildJsonObject {
                        put("category", buildJsonObject { put("id", id); put("name", c.first) })
                        put("albums", JsonArray(albums.filter { it.category == id }.map { a ->
                            buildJsonObject { put("id", a.id); put("name", a.name); put("coverUrl", host(ex) + "covers/${a.id}.png"); put("episodeCount", a.episodes) }
                        }))
                    }
                }))
            }
            seg.size == 3 && seg[1] == "albums" -> {
                val a = albums.firstOrNull { it.id == seg[2].toLongOrNull() } ?: return envelope(ex, 4040, "专辑不存在", JsonNull)
                val last = user?.progress?.get(a.id)
                envelope(ex, 0, "ok", buildJsonObject {
                    put("id", a.id); put("name", a.name); put("coverUrl", host(ex) + "covers/${a.id}.png")
                    put("videos", JsonArray((1..a.episodes).map { i -> buildJsonObject { put("id", videoId(a.id, i)); put("index", i); put("name", "${a.name} $i"); put("durationSec", 3) } }))
                    if (last != null) { put("lastVideoId", last.first); put("lastPositionSec", last.second) }
                })
            }
            seg.size == 4 && seg[1] == "videos" && seg[3] == "play" -> {
                val vid = seg[2].toLong()
                var remaining = -1
                if (user?.member != true) {
                    val left = user?.trials ?: guestTrials.getOrPut(device) { 3 }
                    if (left <= 0) return envelope(ex, 4030, "试看次数已用完，请开通会员", JsonNull)
                    remaining = left - 1
                    if (user != null) { user.trials = remaining; user.used++ } else guestTrials[device] = remaining
                }
                envelope(ex, 0, "ok", buildJsonObject { put("url", host(ex) + "media/$vid.wav"); put("videoId", vid); put("index", (vid % 100).toInt()); put("trialRemaining", remaining) })
            }
            seg.size == 4 && seg[1] == "videos" && seg[3] == "progress" -> {
                val vid = seg[2].toLong()
                user?.progress?.apply { remove(vid / 100); put(vid / 100, vid to (json["positionSec"]?.jsonPrimitive?.content?.toLong() ?: 0)) }
                if (user == null) envelope(ex, 4010, "请先登录", JsonNull) else envelope(ex, 0, "ok", JsonNull)
            }
            user == null -> envelope(ex, 4010, "请先登录", JsonNull)
            path == "app/user" -> envelope(ex, 0, "ok", userJson(user))
            path == "app/user/devices" -> envelope(ex, 0, "ok", JsonArray(user.devices.entries.mapIndexed { i, (no, d) ->
                buildJsonObject { put("id", i + 1); put("deviceNo", no); put("deviceName", d.first); put("osType", d.second); put("boundAt", d.third); put("online", no == device) }
            }))
            path == "app/favorites" -> envelope(ex, 0, "ok", JsonArray(user.favorites.map { (vid, at) ->
                val a = albums.first { it.id == vid / 100 }
                buildJsonObject { put("videoId", vid); put("index", (vid % 100).toInt()); put("name", "${a.name} ${vid % 100}"); put("albumId", a.id); put("albumName", a.name); put("coverUrl", host(ex) + "covers/${a.id}.png"); put("createdAt", at) }
            }))
            seg.size == 3 && seg[1] == "favorites" && method == "POST" -> { user.favorites[seg[2].toLong()] = System.currentTimeMillis(); envelope(ex, 0, "ok", buildJsonObject { put("favorite", true) }) }
            seg.size == 3 && seg[1] == "favorites" && method == "DELETE" -> { user.favorites.remove(seg[2].toLong()); envelope(ex, 0, "ok", JsonNull) }
            path == "app/history" -> envelope(ex, 0, "ok", JsonArray(user.progress.entries.reversed().map { (aid, p) ->
                val a = albums.first { it.id == aid }
                buildJsonObject { put("albumId", aid); put("albumName", a.name); put("coverUrl", host(ex) + "covers/$aid.png"); put("episodeCount", a.episodes); put("lastVideoId", p.first); put("lastVideoName", "${a.name} ${p.first % 100}"); put("lastPositionSec", p.second) }
            }))
            path == "app/redeem" -> {
                if (!redeemCodes.remove(str("code"))) return envelope(ex, 4002, "兑换码无效或已使用", JsonNull)
                user.member = true
                envelope(ex, 0, "ok", userJson(user))
            }
            else -> envelope(ex, 4040, "not found: $path", JsonNull)
        }
    }

    private fun tokens(u: User): JsonObject {
        val now = System.currentTimeMillis()
        val a = UUID.randomUUID().toString(); val r = UUID.randomUUID().toString()
        access[a] = u to now + accessTtlMs
        refresh[r] = u to now + 30L * 24 * 3600_000
        return buildJsonObject { put("accessToken", a); put("accessExpireAt", now + accessTtlMs); put("refreshToken", r); put("refreshExpireAt", now + 30L * 24 * 3600_000) }
    }

    private fun userJson(u: User) = buildJsonObject {
        put("id", u.id); put("phone", u.phone); put("isMember", u.member); put("trialRemaining", u.trials); put("trialUsed", u.used)
    }

    private fun envelope(ex: HttpExchange, code: Int, msg: String, data: JsonElement) =
        send(ex, 200, JsonObject(mapOf("code" to JsonPrimitive(code), "msg" to JsonPrimitive(msg), "data" to data)).toString().toByteArray(), "application/json")

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun cover(rgb: Int): ByteArray {
        val img = BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 160) for (y in 0 until 90) img.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** Three seconds of a 440 Hz tone, 8 kHz mono 16-bit PCM. */
    private fun wav(): ByteArray {
        val samples = 8000 * 3
        val b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) b.putShort((Math.sin(2 * Math.PI * 440 * i / 8000) * 8000).toInt().toShort())
        return b.array()
    }
}

fun main(args: Array<String>) {
    val s = YiyaStubServer(args.firstOrNull()?.toInt() ?: 8089).start()
    println("YiyaStubServer on ${s.baseUrl} (app: -Dyiya.baseUrl=${s.baseUrl})")
}
