/*
 * Starts Serve on a free local port with a fixed key and an echo handler. The tests then write raw
 * HTTP over sockets and compare the exact replies. Each call reads until the server closes the
 * connection.
 */
package com.garritec.kit

import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ServeTest {
    /**
     * Binding port 0 makes the OS pick a free port. The socket is closed so Serve can bind that
     * port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val serve = Serve(port, "ABCD2345") { r ->
        if (r.path == "/boom") error("boom")
        Serve.Reply(200, "${r.method} ${r.path} ${r.query["x"]} ${r.form["b"]}", "text/plain")
    }

    @After fun stop() = serve.stop()

    private fun call(raw: String): String = Socket("127.0.0.1", port).use {
        it.soTimeout = 5000
        it.getOutputStream().write(raw.toByteArray())
        it.getInputStream().readBytes().toString(Charsets.UTF_8)
    }

    private fun post(path: String, body: String) =
        call("POST $path HTTP/1.1\r\nContent-Length: ${body.toByteArray().size}\r\n\r\n$body")

    @Test fun answersOnlyWithKey() {
        assertTrue(serve.start())
        assertEquals("HTTP/1.1 200 \r\nContent-Type: text/plain\r\nContent-Length: 16\r\nConnection: close\r\n" +
            "Cache-Control: no-store\r\n\r\nPOST /echo 1 한", post("/echo?=abcd2345&x=1", "a=1&b=%ED%95%9C"))
        for (path in listOf("/echo", "/echo?=ABCD2346", "/echo?=ABCD23456"))
            // A missing key, one wrong character and one extra character are all refused.
            assertTrue(path, post(path, "").startsWith("HTTP/1.1 403 Forbidden\r\n"))
        assertTrue(call("GET /favicon.ico HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 Not Found\r\n"))
        assertTrue(call("PUT /echo?=ABCD2345 HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 400 Bad Request\r\n"))
        post("/boom?=ABCD2345", "").let { assertTrue(it.startsWith("HTTP/1.1 500 Error\r\n") && it.endsWith("\r\n\r\nerror")) }
    }

    @Test fun replyBytes() {
        val b = Serve.bytes(Serve.Reply(303, "/next"))
        assertEquals("HTTP/1.1 303 See Other\r\nContent-Type: text/html; charset=utf-8\r\nLocation: /next\r\n" +
            "Content-Length: 5\r\nConnection: close\r\nCache-Control: no-store\r\n\r\n/next", String(b, Charsets.ISO_8859_1))
        val k = Serve.bytes(Serve.Reply(403, "열쇠", "text/plain"))
        // Each Hangul syllable is 3 UTF-8 bytes, so 6 in all.
        assertTrue(String(k, Charsets.UTF_8).contains("Content-Length: 6\r\n"))
    }

    @Test fun pageClosesHeading() =
        assertTrue(Serve.page("안경", "<p>x</p>").endsWith("<h1>안경</h1><p>x</p></html>"))
}
