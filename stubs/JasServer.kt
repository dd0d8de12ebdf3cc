/*
 * A stand-in for the JASYNQ server (Edition.JASYNQ is empty in this build), for runs and tests.
 * JDK HttpServer on 127.0.0.1, any free port; base is its address, which the stored setting holds.
 *   POST /exchange {"code","name","publicKey"} → {"deviceId"} and the one-time code is used up.
 *   POST /session {"deviceId","ts","nonce","signature"} → {"token":"jqd_…"} once the
 *        SHA256withECDSA signature over Jas.message(deviceId, ts, nonce) checks out with the key
 *        given at exchange; ts is epoch milliseconds and must be within five minutes of now.
 *   GET /summary with "Authorization: Bearer <token>" → {"items":[…],"unread":[…]} from what it holds.
 * Failures are JSON {"error":CODE} with the codes Jas.why knows.
 */
package com.garritec.stubs

import com.garritec.kit.Json
import com.garritec.room.Jas
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID

/** 자스닥 흉내. 코드·항목은 시험 쪽에서 addCode/addItem/addUnread로 넣는다. */
class JasServer {

    private class Device(val name: String, val key: PublicKey, val spki: String)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val codes = mutableSetOf<String>()
    private val devices = mutableMapOf<String, Device>()
    private val nonces = mutableSetOf<String>()
    private val tokens = mutableMapOf<String, String>()
    private val items = mutableListOf<Map<String, Any?>>()
    private val unread = mutableListOf<String>()

    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/exchange") { ex -> answer(ex) { if (post(ex)) exchange(read(ex)) else no() } }
        server.createContext("/session") { ex -> answer(ex) { if (post(ex)) session(read(ex)) else no() } }
        server.createContext("/summary") { ex -> answer(ex) { summary(ex.requestHeaders.getFirst("Authorization")) } }
    }

    fun start() = server.start()
    fun stop() = server.stop(0)

    /** 한 번 쓰는 연결 코드. 하이픈·대소문자는 가리지 않는다. */
    @Synchronized fun addCode(code: String) { codes += plain(code) }

    @Synchronized fun addItem(kind: String, title: String, summary: String = "", urgent: Boolean = false) {
        items += mapOf("kind" to kind, "title" to title, "summary" to summary, "urgent" to urgent)
    }

    /** 읽지 못한 구역(approvals, projects, notices …). */
    @Synchronized fun addUnread(section: String) { unread += section }

    private fun plain(code: String) = code.uppercase().filter { it.isLetterOrDigit() }

    private fun fail(status: Int, error: String) = status to Json.write(mapOf("error" to error))

    private fun no() = fail(405, "METHOD_NOT_ALLOWED")

    @Synchronized private fun exchange(body: String): Pair<Int, String> {
        val o = Json.obj(body) ?: return fail(400, "BAD_REQUEST")
        if (!codes.remove(plain(Json.str(o, "code")))) return fail(400, "PAIRING_CODE_INVALID")
        val spki = Json.str(o, "publicKey")
        val key = try {
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(spki)))
        } catch (e: Exception) { return fail(400, "PUBLIC_KEY_INVALID") }
        if (devices.values.any { it.spki == spki }) return fail(409, "DEVICE_KEY_REUSED")
        if (devices.size >= 5) return fail(409, "DEVICE_LIMIT")
        val id = UUID.randomUUID().toString()
        devices[id] = Device(Json.str(o, "name"), key, spki)
        return 200 to Json.write(mapOf("deviceId" to id))
    }

    @Synchronized private fun session(body: String): Pair<Int, String> {
        val o = Json.obj(body) ?: return fail(400, "BAD_REQUEST")
        val id = Json.str(o, "deviceId")
        val device = devices[id] ?: return fail(404, "DEVICE_NOT_FOUND")
        val ts = Json.num(o, "ts")?.toLong() ?: return fail(400, "BAD_REQUEST")
        val nonce = Json.str(o, "nonce")
        if (Math.abs(System.currentTimeMillis() - ts) > 5 * 60_000) return fail(401, "DEVICE_SIGNATURE_STALE")
        val ok = try {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(device.key)
                update(Jas.message(id, ts, nonce).toByteArray(Charsets.UTF_8))
                verify(Base64.getDecoder().decode(Json.str(o, "signature")))
            }
        } catch (e: Exception) { false }
        if (!ok) return fail(401, "DEVICE_SIGNATURE_INVALID")
        if (!nonces.add("$id\n$nonce")) return fail(401, "DEVICE_SIGNATURE_REPLAYED")
        val raw = ByteArray(24).also { SecureRandom().nextBytes(it) }
        val token = "jqd_" + Base64.getUrlEncoder().withoutPadding().encodeToString(raw)
        tokens[token] = id
        return 200 to Json.write(mapOf("token" to token))
    }

    @Synchronized private fun summary(auth: String?): Pair<Int, String> {
        val token = auth?.removePrefix("Bearer ")
        if (token == null || tokens[token]?.let { devices[it] } == null) return fail(401, "DEVICE_SESSION_REQUIRED")
        return 200 to Json.write(mapOf("items" to items.toList(), "unread" to unread.toList()))
    }

    private fun post(ex: HttpExchange) = ex.requestMethod == "POST"

    private fun read(ex: HttpExchange) = ex.requestBody.readBytes().toString(Charsets.UTF_8)

    private fun answer(ex: HttpExchange, work: () -> Pair<Int, String>) {
        val (status, body) = try { work() } catch (e: Exception) { fail(500, "INTERNAL") }
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
