/*
 * A stand-in for the room server (Talk.DEFAULT_BASE can't be reached), for runs and tests.
 * JDK HttpServer on 127.0.0.1, any free port; base is its address, which the stored setting "base" holds.
 * Every reply is worked out from the request: the ask stream echoes the question and measures the
 * images, hear measures the WAV, read measures the image, say makes a tone as long as the text.
 * Where an emptied literal in com.garritec.room decides a key or format (the pair code, the id key
 * of pair/start, inbox and box/add), the replies follow the code as written.
 * All /agent/... paths except /agent/pair/... need "Authorization: Bearer <key>" with an issued key.
 */
package com.garritec.stubs

import com.garritec.kit.Clip
import com.garritec.kit.Json
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.Base64
import javax.imageio.ImageIO

/** 방 서버 흉내. 짝짓기 확인·상자·자막은 시험 쪽에서 confirmPair/addBox/addLive로 넣는다. */
class RoomServer {

    /** 받은 요청 하나: 메서드, 경로(쿼리 포함), 본문(글), 본문 바이트, Authorization, Content-Type. */
    class Req(val method: String, val path: String, val body: String, val bytes: ByteArray,
              val auth: String?, val type: String?)

    private class Pairing(val id: String, val at: Long, var key: String? = null)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val rnd = SecureRandom()
    private val pairings = mutableListOf<Pairing>()
    private val issued = mutableSetOf<String>()
    private val box = mutableListOf<Map<String, Any?>>()
    private val came = mutableMapOf<String, Map<String, Any?>>()
    private val live = mutableListOf<Map<String, Any?>>()
    private var liveSeen = 0
    private val seen = mutableListOf<Req>()
    private val forced = mutableMapOf<String, Int>()
    private var kept: List<Map<String, Any?>> = emptyList()

    val base: String get() = "http://127.0.0.1:${server.address.port}"

    /** 짝짓기 유효 시간(분). */
    @Volatile var minutes = 10
    /** check·notes가 알려 주는 최신 앱 버전. */
    @Volatile var latest = "1.0.0"
    /** live의 on — 휴대폰 소리 자막이 켜져 있는지. */
    @Volatile var liveOn = true

    init {
        server.createContext("/") { ex -> handle(ex) }
    }

    fun start() = server.start()
    fun stop() = server.stop(0)

    /** 내준 열쇠들. */
    val keys: Set<String> @Synchronized get() = issued.toSet()

    /** 짝짓기 없이 열쇠를 하나 내준다. */
    @Synchronized fun issue(): String = ("rk_" + hex(12)).also { issued += it }

    /** 휴대폰이 짝짓기를 확인한 것처럼 한다. 내준 열쇠, 모르는 id면 null. */
    @Synchronized fun confirmPair(id: String): String? {
        val p = pairings.firstOrNull { it.id == id } ?: return null
        return p.key ?: issue().also { p.key = it }
    }

    /** 마지막으로 시작된 짝짓기를 확인한다. */
    @Synchronized fun confirmLast(): String? = pairings.lastOrNull()?.let { confirmPair(it.id) }

    /** 상자에 부탁을 넣는다(휴대폰 쪽). 새 id. */
    @Synchronized fun addBox(kind: String, why: String = "", text: String = "", from: String = "",
                             seconds: Int = 8): String {
        val id = "b" + hex(4)
        box += mapOf("" to id, "kind" to kind, "why" to why, "text" to text, "from" to from, "seconds" to seconds)
        return id
    }

    /** 상자에 남은 부탁들(inbox가 내주는 그대로). */
    val boxes: List<Map<String, Any?>> @Synchronized get() = box.toList()

    /** 끝난 부탁마다 받은 본문(box/done의 JSON, box/video의 JSON). */
    val done: Map<String, Map<String, Any?>> @Synchronized get() = came.toMap()

    /** 휴대폰 소리 자막 한 줄을 더한다. 그 번호. */
    @Synchronized fun addLive(text: String, to: String = ""): Int {
        val n = live.size + 1
        live += mapOf("n" to n, "src" to text, "to" to to)
        return n
    }

    /** notes로 마지막에 받은 항목들. */
    val notes: List<Map<String, Any?>> @Synchronized get() = kept

    /** 받은 요청들, 오래된 것부터. */
    val requests: List<Req> @Synchronized get() = seen.toList()

    /** 쿼리를 뺀 경로가 path인 마지막 요청. */
    @Synchronized fun last(path: String): Req? = seen.lastOrNull { it.path.substringBefore('?') == path }

    /** path로 오는 다음 요청 한 번에 status와 {"error"}로 답한다. */
    @Synchronized fun failNext(path: String, status: Int) { forced[path] = status }

    private fun hex(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun json(status: Int, v: Any?) = Triple(status, "application/json; charset=utf-8",
        Json.write(v).toByteArray(Charsets.UTF_8))

    private fun fail(status: Int, error: String) = json(status, mapOf("error" to error))

    private fun handle(ex: HttpExchange) {
        val bytes = ex.requestBody.readBytes()
        val path = ex.requestURI.path
        val req = Req(ex.requestMethod, ex.requestURI.toString(), bytes.toString(Charsets.UTF_8), bytes,
            ex.requestHeaders.getFirst("Authorization"), ex.requestHeaders.getFirst("Content-Type"))
        val force = synchronized(this) { seen += req; forced.remove(path) }
        val key = req.auth?.removePrefix("Bearer ")
        val (status, type, out) = try {
            when {
                force != null -> fail(force, "forced $force")
                !path.startsWith("/agent/pair/") && synchronized(this) { key !in issued } ->
                    fail(401, "열쇠가 없습니다")
                path == "/agent/ask" && req.method == "POST" -> return ask(ex, req.body)
                else -> route(req.method, path, ex.requestURI.query.orEmpty(), req)
            }
        } catch (e: Exception) { fail(500, e.toString()) }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (out.isEmpty()) -1 else out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    private fun route(method: String, path: String, query: String, req: Req): Triple<Int, String, ByteArray> {
        val o = Json.obj(req.body)
        val get = method == "GET"
        return when {
            path == "/agent/pair/start" && !get -> pairStart()
            path == "/agent/pair/poll" && get -> pairPoll(query.split('&').firstOrNull { it.startsWith("id=") }
                ?.substring(3).orEmpty())
            path == "/agent/pair/confirm" && !get ->
                if (confirmPair(Json.str(o, "id")) != null) json(200, mapOf("ok" to true)) else fail(404, "짝짓기 없음")
            path == "/agent/hear" && !get -> hear(req.bytes)
            path == "/agent/read" && !get -> read(Json.str(o, "image"), Json.str(o, "to"))
            path == "/agent/inbox" && get -> json(200, mapOf("items" to boxes))
            path == "/agent/box/add" && !get -> json(200, mapOf("" to addBox(Json.str(o, "kind"),
                Json.str(o, "why"), Json.str(o, "text"), Json.str(o, "from"), Json.num(o, "seconds")?.toInt() ?: 8)))
            path == "/agent/box/done" && !get -> boxDone(Json.str(o, "id"), o, null)
            path == "/agent/box/video" && !get -> boxDone(query.substringAfter("id=").substringBefore('&'), o,
                Json.at(o, "frames") as? List<*>)
            path == "/agent/check" && !get -> json(200, mapOf(
                "label" to Json.str(o, "dev").ifEmpty { "기기 모름" },
                "model" to mapOf("set" to true, "name" to "room-stub"),
                "hear" to true, "say" to true, "latest" to latest))
            path == "/agent/live" && get -> synchronized(this) {
                val fresh = live.size > liveSeen
                liveSeen = live.size
                json(200, mapOf("on" to liveOn, "fresh" to fresh, "lines" to live.takeLast(12)))
            }
            path == "/agent/live/add" && !get -> json(200, mapOf("ok" to true, "n" to addLive(Json.str(o, "text"))))
            path == "/agent/notes" && !get -> {
                if (o == null) return fail(400, "JSON 아님")
                val items = Json.list(o, "items")
                synchronized(this) { kept = items }
                json(200, mapOf("ok" to true, "n" to items.size, "latest" to latest))
            }
            path == "/agent/say" && !get -> say(Json.str(o, "text"))
            else -> fail(404, "없는 길: $method $path")
        }
    }

    @Synchronized private fun pairStart(): Triple<Int, String, ByteArray> {
        val p = Pairing("p" + hex(6), System.currentTimeMillis())
        pairings += p
        // code와 id 자리는 Talk.pairStart가 읽는 그대로.
        return json(200, mapOf("code" to "", "" to p.id, "poll" to "/agent/pair/poll?id=" + p.id, "minutes" to minutes))
    }

    @Synchronized private fun pairPoll(id: String): Triple<Int, String, ByteArray> {
        val p = pairings.firstOrNull { it.id == id } ?: return json(200, mapOf("state" to "gone"))
        val key = p.key
        return json(200, when {
            key != null -> mapOf("state" to "ready", "key" to key)
            System.currentTimeMillis() - p.at > minutes * 60000L -> mapOf("state" to "gone")
            else -> mapOf("state" to "wait")
        })
    }

    @Synchronized private fun boxDone(id: String, o: Map<String, Any?>?, frames: List<*>?): Triple<Int, String, ByteArray> {
        if (o == null) return fail(400, "JSON 아님")
        if (!box.removeAll { it[""] == id }) return fail(404, "상자에 없음: $id")
        came[id] = o
        return json(200, if (frames == null) mapOf("ok" to true) else mapOf("ok" to true, "frames" to frames.size))
    }

    /** 물음을 되받고 사진을 잰 답을 data: 줄로 흘린다. 사진을 부탁할 물음이면 take_photo. */
    private fun ask(ex: HttpExchange, body: String) {
        val o = Json.obj(body)
        val msg = Json.list(o, "message")
        val text = msg.firstOrNull { Json.str(it, "type") == "text" }?.let { Json.str(it, "text") }.orEmpty()
        val images = msg.filter { Json.str(it, "type") == "image" }.map { Json.str(it, "image_url") }
        val out = mutableListOf<Map<String, Any?>>()
        if (o == null || msg.isEmpty()) {
            val b = Json.write(mapOf("error" to "물음이 없음")).toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(400, b.size.toLong())
            ex.responseBody.use { it.write(b) }
            return
        }
        if (images.isEmpty() && (text.contains("사진") || text.contains("찍어"))) {
            out += mapOf("type" to "tool_call", "tool_call" to mapOf("command" to "take_photo"))
        } else {
            val answer = buildString {
                append("물음(").append(text.length).append("자): ").append(text)
                if (images.isNotEmpty()) append(" · 사진 ").append(images.size).append("장 ")
                    .append(images.joinToString(", ", "(", ")") { size(it) })
            }
            answer.chunked(16).forEach { out += mapOf("type" to "answer", "answer_stream" to it) }
        }
        out += mapOf("type" to "answer", "answer_stream" to "", "is_finish" to true)
        ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.use { s ->
            out.forEach { s.write(("data:" + Json.write(it) + "\n\n").toByteArray(Charsets.UTF_8)); s.flush() }
        }
    }

    /** data: URL의 사진 크기 "가로x세로", 읽지 못하면 바이트 수. */
    private fun size(url: String): String {
        val raw = picture(url) ?: return "사진 아님"
        val img = try { ImageIO.read(ByteArrayInputStream(raw)) } catch (e: Exception) { null }
        return if (img != null) "${img.width}x${img.height}" else "${raw.size}바이트"
    }

    private fun picture(url: String): ByteArray? =
        if (!url.startsWith("data:") || !url.contains(",")) null
        else try { Base64.getDecoder().decode(url.substringAfter(',')) } catch (e: IllegalArgumentException) { null }

    /** 사진을 재어 줄로 — 원문은 크기, 옮긴 글은 to 말로 잰 것. 빈 사진이면 빈 목록. */
    private fun read(url: String, to: String): Triple<Int, String, ByteArray> {
        val raw = picture(url) ?: return fail(400, "image 없음")
        if (raw.isEmpty()) return json(200, mapOf("lines" to emptyList<Any>()))
        val s = size(url)
        return json(200, mapOf("lines" to listOf(
            mapOf("src" to s, "to" to "[$to] 크기 $s"),
            mapOf("src" to "${raw.size} bytes", "to" to ""))))
    }

    /** WAV를 재어 받아 적은 글로 — 길이(초)와 세기(RMS). 조용하면 빈 글. */
    private fun hear(wav: ByteArray): Triple<Int, String, ByteArray> {
        if (wav.size < 44 || String(wav, 0, 4, Charsets.US_ASCII) != "RIFF" ||
            String(wav, 8, 4, Charsets.US_ASCII) != "WAVE") return fail(400, "WAV 아님")
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        val ch = b.getShort(22).toInt().coerceAtLeast(1)
        val rate = b.getInt(24)
        val bits = b.getShort(34).toInt()
        var at = 12
        while (at + 8 <= wav.size && String(wav, at, 4, Charsets.US_ASCII) != "data") at += 8 + b.getInt(at + 4)
        if (at + 8 > wav.size || bits != 16 || rate <= 0) return fail(400, "16비트 PCM 아님")
        val n = (minOf(b.getInt(at + 4), wav.size - at - 8) / 2)
        val pcm = ShortArray(n) { b.getShort(at + 8 + it * 2) }
        val secs = n.toDouble() / ch / rate
        val rms = Clip.rms(pcm).toInt()
        val text = if (rms < 100) "" else "소리 %.1f초 · 세기 %d".format(secs, rms)
        return json(200, mapOf("text" to text))
    }

    /** 글 길이를 따르는 소리 — 한 자에 0.1초, 440Hz, 16kHz 모노. */
    private fun say(text: String): Triple<Int, String, ByteArray> {
        if (text.isBlank()) return fail(400, "읽을 글이 없음")
        val rate = 16000
        val n = rate * text.length / 10
        val pcm = ShortArray(n) { (Math.sin(2 * Math.PI * 440 * it / rate) * 8000).toInt().toShort() }
        return Triple(200, "audio/wav", Clip.wav(pcm, n, rate))
    }
}
