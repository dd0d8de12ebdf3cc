package com.garritec.kit

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.Collections
import kotlin.concurrent.thread

/**
 * 같은 망의 브라우저에 답하는 작은 HTTP/1.1 서버. 연결마다 요청 하나를 받아 답하고 닫는다(Connection: close).
 */
class Serve(private val port: Int, private val key: String, private val handle: (Req) -> Reply) {

    /** 요청 머리: 메서드, 경로, 쿼리, 본문 길이. */
    data class Head(val method: String, val path: String, val query: Map<String, String>, val length: Int)
    data class Req(val method: String, val path: String, val query: Map<String, String>, val body: String) {
        val form: Map<String, String> get() = pairs(body)
    }
    data class Reply(val status: Int, val body: String, val type: String = "text/html; charset=utf-8")

    companion object {
        /** 요청 줄과 헤더에서 메서드, 경로, 쿼리, Content-Length를 읽는다. GET/POST만 받는다. */
        fun head(lines: List<String>): Head? {
            val first = lines.firstOrNull() ?: return null
            val parts = first.split(' ')
            if (parts.size < 2) return null
            val method = parts[0].uppercase()
            if (method !in setOf("GET", "POST")) return null
            // 숫자가 아닌 Content-Length는 0으로 본다
            val clen = lines.drop(1).fold(0) { acc, l ->
                if (l.substringBefore(':').trim().equals("content-length", true))
                    (l.substringAfter(':').trim().toIntOrNull() ?: 0) else acc
            }
            val path = parts[1].substringBefore('?')
            val query = pairs(parts[1].substringAfter('?', ""))
            return Head(method, path, query, clen.coerceIn(0, BODY_MAX))
        }

        const val BODY_MAX = 64 * 1024  // 본문 최대 길이

        fun pairs(s: String): Map<String, String> = s.split('&').mapNotNull {
            if (it.isEmpty()) null else decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }.toMap()

        fun decode(s: String): String {
            val b = ByteArrayOutputStream(); var i = 0
            while (i < s.length) {
                val ch = s[i]
                if (ch == '%' && i + 2 < s.length) { s.substring(i + 1, i + 3).toIntOrNull(16)?.let { b.write(it); i += 3; continue } }
                if (ch == '+') b.write(' '.code) else b.write(ch.toString().toByteArray(Charsets.UTF_8))
                i++
            }
            return String(b.toByteArray())
        }

        fun bytes(r: Reply): ByteArray {
            val body = r.body.toByteArray(Charsets.UTF_8)
            val statusText = when (r.status) { 200 -> ""; 303 -> "See Other"; 400 -> "Bad Request"; 403 -> "Forbidden"; 404 -> "Not Found"; else -> "Error" }
            val loc = if (r.status == 303) "Location: " + r.body + "\r\n" else ""
            val head = "HTTP/1.1 ${r.status} $statusText\r\nContent-Type: ${r.type}\r\n$loc" +
                "Content-Length: ${body.size}\r\nConnection: close\r\nCache-Control: no-store\r\n\r\n"
            return head.toByteArray(Charsets.ISO_8859_1) + body
        }

        fun esc(s: String): String = s.replace("&", "").replace("<", "").replace(">", "").replace("\"", "&quot;")

        /** 세션 키 n자리. 헷갈리는 O/0/I/1/L을 뺀 글자판에서 고른다. pick은 0 이상 31 미만의 수를 돌려준다. */
        fun key(n: Int = 8, pick: (Int) -> Int = { SecureRandom().nextInt(it) }): String =
            (1..n).map { "ABCDEFGHJKMNPQRSTUVWXYZ23456789"[pick(31).coerceIn(0, 30)] }.joinToString("")

        /** 키 일치 — 길이가 같을 때 모든 글자를 끝까지 비교하고 대소문자는 무시한다. */
        fun matches(want: String, got: String?): Boolean {
            if (got == null || want.isEmpty() || want.length != got.length) return false
            var diff = 0
            for (i in want.indices) diff = diff or (want[i].uppercaseChar().code xor got[i].uppercaseChar().code)
            return diff == 0
        }

        /** 켜진 비-루프백 인터페이스에서 찾은 첫 사설 IPv4 주소. wlan 인터페이스를 먼저 본다. */
        fun ip(): String? {
            try {
                val all = Collections.list(NetworkInterface.getNetworkInterfaces())
                    .filter { it.isUp && !it.isLoopback }
                val ordered = all.sortedBy { if (it.name.startsWith("wlan")) 0 else 1 }
                val addrs = ordered.flatMap { Collections.list(it.inetAddresses) }
                return addrs.firstOrNull { a -> a.isSiteLocalAddress && a.hostAddress?.let { !it.contains(':') } == true }?.hostAddress
            } catch (_: Exception) { return null }
        }

        fun page(title: String, inner: String): String =
            "<!doctype html><html lang=ko><meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'><title>${esc(title)}</title>" +
            "<style>body{font:16px/1.6 system-ui,sans-serif;max-width:40em;margin:0 auto;padding:1em;background:#0b0f0c;color:#d7f5e1}" +
            "h1{font-size:1.2em}small,time{color:#6fa884}li{margin:.6em 0}textarea,input,button{font:inherit;width:100%;box-sizing:border-box;padding:.6em;" +
            "border-radius:8px;border:1px solid #2c4a38;background:#101a14;color:inherit}button{background:#1d6b41;margin-top:.5em}" +
            "pre{white-space:pre-wrap;background:#101a14;padding:1em;border-radius:8px}a{color:#6ef7a0}</style>" +
            "<h1>${esc(title)}</h1>$inner</html>"
    }

    @Volatile private var alive = false
    private var sock: ServerSocket? = null

    fun start(): Boolean = try {
        val s = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(port), 8) }
        sock = s; alive = true
        thread(isDaemon = true, name = "glim-serve") {
            while (alive) {
                val c = try { s.accept() } catch (_: Exception) { if (alive) continue else break }
                thread(isDaemon = true, name = "glim-serve-one") { one(c) }
            }
        }
        true
    } catch (_: Exception) { false }

    fun stop() { alive = false; try { sock?.close() } catch (_: Exception) {}; sock = null }

    fun url(): String? = ip()?.let { "http://$it:$port/?=" + key }

    private fun one(c: Socket) {
        try {
            c.soTimeout = 10_000
            val input = BufferedInputStream(c.getInputStream())
            val lines = generateSequence { line(input) }.takeWhile { it.isNotEmpty() }.take(60).toList()
            val out = c.getOutputStream()
            val parsed = head(lines) ?: return out.write(bytes(Reply(400, "bad request", "text/plain; charset=utf-8")))
            if (parsed.path == "/favicon.ico") return out.write(bytes(Reply(404, "", "text/plain")))
            if (!matches(key, parsed.query[""])) return out.write(bytes(Reply(403, "열쇠가 맞지 않습니다. 렌즈에 띄운 주소를 그대로 넣어 주세요.", "text/plain; charset=utf-8")))
            // 본문은 Content-Length 만큼 읽는다
            val buf = ByteArray(parsed.length)
            var got = 0
            while (got < parsed.length) { val n = input.read(buf, got, parsed.length - got); if (n < 0) break; got += n }
            val body = String(buf, 0, got, Charsets.UTF_8)
            val reply = try {
                handle(Req(parsed.method, parsed.path, parsed.query, body))
            } catch (_: Exception) { Reply(500, "error", "text/plain; charset=utf-8") }
            out.write(bytes(reply)); out.flush()
        } catch (_: Exception) {
        } finally { try { c.close() } catch (_: Exception) {} }
    }

    /** 한 줄을 읽고 끝의 CR을 뗀다. 아무것도 못 읽은 EOF이거나 4096바이트를 넘는 줄이면 null. */
    private fun line(input: BufferedInputStream): String? {
        val b = ByteArrayOutputStream(128)
        while (true) {
            val v = input.read()
            if (v < 0) return if (b.size() == 0) null else b.toString("ISO-8859-1")
            if (v == '\n'.code) return b.toString("ISO-8859-1").trimEnd('\r')
            if (b.size() >= 4096) return null
            b.write(v)
        }
    }
}
