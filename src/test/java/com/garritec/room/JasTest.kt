package com.garritec.room

import com.garritec.stubs.JasServer
import com.garritec.stubs.KeyStoreStandIn
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JasTest {

    /**
     * Returns the status and the body as UTF-8. For statuses of 400 and up HttpURLConnection
     * serves the body only through errorStream, so that stream is read instead of inputStream. The
     * token, when given, goes in a Bearer Authorization header.
     */
    private fun http(method: String, url: String, body: String?, token: String? = null): Pair<Int, String?> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        val s = c.responseCode
        return s to (if (s < 400) c.inputStream else c.errorStream)?.readBytes()?.toString(Charsets.UTF_8)
    }

    @Test fun codeAndParsing() {
        // code drops separators, upper-cases and regroups into five-and-five, so "abcd-efgh-jk"
        // becomes ABCDE-FGHJK. A code holding 0, one with only nine characters, and null all give
        // null.
        assertEquals("ABCDE-FGHJK", Jas.code("abcd-efgh-jk"))
        assertNull(Jas.code("ABCDE-FGH0K"))
        assertNull(Jas.code("ABCDE-FGHJ"))
        assertNull(Jas.code(null))
        // deviceId and token reject some well-formed JSON values, such as a 36-character id made
        // of A and a three-letter token. An HTML body also gives no token.
        assertNull(Jas.deviceId("""{"deviceId":"${"A".repeat(36)}"}"""))
        assertNull(Jas.token("""{"token":"abc"}"""))
        assertNull(Jas.token("<html>"))
        // An items field that is an object rather than an array fails the whole summary. A
        // non-numeric unread value does not, and an empty summary gives the nothing-waiting line
        // and an empty unread line.
        assertNull(Jas.summary("""{"items":{}}"""))
        val empty = Jas.summary("""{"items":[],"unread":"x"}""")!!
        assertEquals("기다리는 것 없음", Jas.line(empty))
        assertEquals("", Jas.unreadLine(empty))
    }

    @Test fun whyAndGone() {
        // Status 0 stands for not reaching the server at all; the error body is ignored.
        assertEquals("JASYNQ 에 닿지 못했습니다", Jas.why(0, """{"error":"DEVICE_LIMIT"}"""))
        // An HTML body, even with status 200, and a 403 both map to the login-screen message.
        assertTrue(Jas.why(200, "  <html>").startsWith("JASYNQ 가 로그인 화면"))
        assertTrue(Jas.why(403, "{}").startsWith("JASYNQ 가 로그인 화면"))
        assertTrue(Jas.why(404, """{"error":"DEVICE_NOT_FOUND"}""").contains("철회"))
        assertEquals("JASYNQ 에 기기 연결이 꺼져 있습니다", Jas.why(404, null))
        assertEquals("잠시 막혔습니다 · 15분쯤 뒤에 다시", Jas.why(429, """{"error":"X"}"""))
        assertEquals("JASYNQ: X", Jas.why(500, """{"error":"X"}"""))
        assertEquals("JASYNQ 응답 500", Jas.why(500, "oops"))
        // gone is true for an invalid signature but false for a stale one, so only the former
        // drops the device.
        assertTrue(Jas.gone(401, """{"error":"DEVICE_SIGNATURE_INVALID"}"""))
        assertFalse(Jas.gone(401, """{"error":"DEVICE_SIGNATURE_STALE"}"""))
    }

    @Test fun linkSignedSessionAndSummary() {
        KeyStoreStandIn.install()
        // Dropping the key first makes publicKey produce a fresh pair for this run.
        JasKey.drop()
        val srv = JasServer().apply { start() }
        try {
            srv.addCode("ABCDE-FGHJK")
            srv.addItem("approval", "휴가", urgent = true); srv.addItem("approval", "구매")
            srv.addItem("schedule", "회의"); srv.addItem("decision", "")
            srv.addUnread("approvals"); srv.addUnread("x")
            val code = Jas.code("abcde fghjk")!!
            val ex = http("POST", srv.base + "/exchange", Jas.exchangeBody(code, "이음", JasKey.publicKey()))
            val id = Jas.deviceId(ex.second)!!
            // 코드는 한 번만
            val again = http("POST", srv.base + "/exchange", Jas.exchangeBody(code, "이음", JasKey.publicKey()))
            // The code was spent by the first exchange, so the repeat is refused with the
            // wrong-code message.
            assertTrue(Jas.why(again.first, again.second).startsWith("연결 코드가 맞지 않거나"))

            fun session(): Pair<Int, String?> {
                // Each session signs the message built from device id, current time and a new
                // nonce.
                val ts = System.currentTimeMillis(); val nonce = JasKey.nonce()
                val sig = JasKey.sign(Jas.message(id, ts, nonce))
                return http("POST", srv.base + "/session", Jas.sessionBody(id, ts, nonce, sig))
            }
            val token = Jas.token(session().second)!!
            // Without a Bearer token the summary request maps to the session-ended message.
            val none = http("GET", srv.base + "/summary", null)
            assertEquals("JASYNQ 세션이 끝났습니다 · 다시 받는 중", Jas.why(none.first, none.second))
            val s = Jas.summary(http("GET", srv.base + "/summary", null, token).second)!!
            assertEquals("승인 2 · 알림 1 · 못 읽음 2", Jas.line(s))
            // The known area approvals is shown by its label, while the unknown area x is listed
            // as is.
            assertEquals("읽지 못한 구역: 승인센터, x", Jas.unreadLine(s))
            // The urgent flag follows the approval items in the order they were added.
            assertEquals(listOf(true, false), s.items.filter { it.kind == "approval" }.map { it.urgent })

            // 키가 바뀌면 서명은 거절되고 기기는 사라진 것으로 본다
            JasKey.drop(); JasKey.publicKey()
            // The server still holds the old public key, so this signature with the new key gets
            // 401.
            val bad = session()
            assertEquals(401, bad.first)
            assertTrue(Jas.gone(bad.first, bad.second))
            assertEquals("서명이 받아들여지지 않았습니다 · 다시 이어 주세요", Jas.why(bad.first, bad.second))
        } finally {
            // The server is stopped and the key dropped even on failure, so later tests do not
            // inherit either.
            srv.stop(); JasKey.drop()
        }
    }
}
