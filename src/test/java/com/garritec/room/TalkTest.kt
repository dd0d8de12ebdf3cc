/*
 * Pure-function tests of Talk's request builders and response parsers, using Json to read
 * generated bodies back. They cover the ask body, the streamed reply, pairing, rooms and recent
 * turns, retry and failure messages, network error wording, the inbox and wait notice, and the
 * status check lines. They also cover notes, sentence splitting, version comparison and the clip
 * and ear prompts. Across them, a broken or partial entry is dropped or defaulted rather than
 * failing the whole parse, while a wrong top-level shape gives null.
 */
package com.garritec.room

import com.garritec.kit.Json
import com.garritec.room.Talk.Box
import com.garritec.room.Talk.Note
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TalkTest {

    @Test fun askBodyKeepsTextAndCutsFrames() {
        // Holds a quote, a backslash, a newline, a tab, control character U+0001 and Hangul, so
        // the text checks JSON escaping both ways.
        val odd = "a\"b\\c\n\t\u0001한"
        val o = Json.obj(Talk.ask("m1", "u1", odd, "data:img", "t9", List(10) { "f$it" }))
        assertEquals("m1", Json.str(o, "message_id"))
        assertEquals("t9", Json.str(o, "metadata.current_time"))
        val msg = Json.at(o, "message") as List<*>
        // Ten frames are given, but the message keeps one text part, the still image, and only the
        // first CLIP_MAX frames.
        assertEquals(1 + 1 + Talk.CLIP_MAX, msg.size)
        assertEquals(odd, Json.str(msg[0], "text"))
        // The first part carries an image_url key beside its text.
        assertTrue((msg[0] as Map<*, *>).containsKey("image_url"))
        assertEquals(listOf("data:img") + List(Talk.CLIP_MAX) { "f$it" }, msg.drop(1).map { Json.str(it, "image_url") })
        // An empty dev string gives an empty object, while a quote in a non-empty one survives
        // escaping.
        assertEquals("{}", Talk.devBody(""))
        assertEquals("x\"", Json.str(Json.obj(Talk.devBody("x\"")), "dev"))
    }

    @Test fun replyGathersStream() {
        val r = Talk.Reply()
        val fed = listOf(
            "data: {\"type\":\"answer\",\"answer_stream\":\"안녕\"}",
            "event: ping", "data:{broken",
            "data:{\"type\":\"tool_call\",\"answer_stream\":\"x\",\"tool_call\":{\"command\":\"take_photo\"}}",
            "data:{\"type\":\"answer\",\"answer_stream\":\"!\"}",
            "data:{\"type\":\"answer\",\"answer_stream\":\"\",\"is_finish\":true,\"glim\":{\"room\":\"R\"}}",
        ).map { r.feed(it) }
        // feed returns true only when answer text was added. The ping, the broken JSON, the tool
        // call and the finishing line with an empty stream all return false.
        assertEquals(listOf(true, false, false, false, true, false), fed)
        // The tool call's answer_stream x is not appended to the text.
        assertEquals("안녕!", r.text.toString())
        // photo comes from the take_photo tool call, done from is_finish, and room from the glim
        // object.
        assertTrue(r.photo && r.done)
        assertEquals("R", r.room)
        // is_finish given as 1 rather than true does not mark the line done.
        assertFalse(Talk.line("data:{\"type\":\"answer\",\"is_finish\":1}").done)
    }

    @Test fun pairStartAndPoll() {
        // minutes defaults to 10 when absent and is read when present.
        assertEquals(Talk.Pair("p1", "", "/agent/pair/poll?id=p1", 10),
            Talk.pairStart("{\"code\":\"\",\"\":\"p1\",\"poll\":\"/agent/pair/poll?id=p1\"}"))
        assertEquals(5, Talk.pairStart("{\"code\":\"\",\"minutes\":5}")!!.minutes)
        // A body with only a code, or a JSON array, gives null.
        assertNull(Talk.pairStart("{\"code\":\"123456\"}"))
        assertNull(Talk.pairStart("[1]"))
        // Null, broken JSON and wait all give an empty string, and ready gives the key. Only gone
        // gives null.
        assertEquals(listOf("", "", "K", "", null),
            listOf(null, "{bad", "{\"state\":\"ready\",\"key\":\"K\"}", "{\"state\":\"wait\"}", "{\"state\":\"gone\"}")
                .map { Talk.pairPoll(it) })
    }

    @Test fun roomsAndRecentDropBrokenEntries() {
        // Entries lacking the id or the title are dropped, and pinned given as 1 reads as true.
        val rs = Talk.rooms("{\"current\":\"a\",\"rooms\":[{\"\":\"a\",\"title\":\"A\",\"pinned\":1},{\"\":\"b\"},{\"title\":\"C\"}]}")!!
        assertEquals(Talk.Rooms(listOf(Talk.Room("a", "A", 0, true)), "a"), rs)
        // Turns with blank text are dropped, and role user maps to true.
        assertEquals(Talk.Recent("T", "S", listOf(Talk.Line(true, "q"), Talk.Line(false, "a"))),
            Talk.recent("{\"room\":{\"title\":\"T\",\"summary\":\"S\"},\"turns\":[{\"role\":\"user\",\"text\":\"q\"}," +
                "{\"role\":\"bot\",\"text\":\" \"},{\"role\":\"bot\",\"text\":\"a\"}]}"))
        assertNull(Talk.rooms("nope"))
        assertNull(Talk.recent(null))
    }

    @Test fun retryFailAndNetWhy() {
        // The arguments are attempt and status. Attempt 0 at status 0, 429 or −1 waits 1500 ms,
        // and attempt 1 at 503 waits 4000 ms. Attempt 2 at 500, 404 and 400 get no retry.
        assertEquals(listOf(1500L, 4000L, 1500L, 1500L, null, null, null),
            listOf(0 to 0, 1 to 503, 0 to 429, 0 to -1, 2 to 500, 0 to 404, 0 to 400).map { Talk.retryAfter(it.first, it.second, false) })
        // With the last flag true even a first 500 is not retried.
        assertNull(Talk.retryAfter(0, 500, true))
        assertEquals("답을 받지 못했습니다 (404)", Talk.failSay(404))
        assertEquals("서버가 잠시 답하지 못했습니다", Talk.failSay(502))
        assertTrue(Talk.failSay(0).startsWith("서버에 닿지"))
        // Only the part before " ·" is compared, so any hint after it is ignored.
        fun why(vararg c: kotlin.Pair<String, String>) = Talk.netWhy(c.toList()).substringBefore(" ·")
        // UnknownHostException anywhere in the chain wins over the IOException listed before it.
        assertEquals("주소를 찾지 못함", why("java.io.IOException" to "x", "java.net.UnknownHostException" to "h"))
        // A Certificate message on a plain IOException selects the certificate wording.
        assertEquals("보안 인증서 확인 실패", why("java.io.IOException" to "Certificate EXPIRED"))
        assertEquals("보안 연결 실패", why("javax.net.ssl.SSLHandshakeException" to "x"))
        assertEquals("응답 시간 초과", why("java.net.SocketTimeoutException" to ""))
        assertEquals("연결할 수 없음", why("java.net.ConnectException" to "refused"))
        assertEquals("앱의 인터넷 사용이 막혀 있음", why("java.lang.SecurityException" to ""))
        assertEquals("알 수 없는 오류", why())
        // An unknown class name is joined straight to its message.
        assertEquals("IOExceptionboom", why("IOException" to "boom"))
        // A long unknown name is cut to 30 characters, and a blank message adds nothing.
        assertEquals("E".repeat(30), why("E".repeat(40) to " "))
    }

    @Test fun inboxAndWaitNotice() {
        // Entry 2 with an unknown kind and the note without an id are dropped. Seconds change per
        // kind: 40 on a photo returns 15, 1 on a note returns 3, and a missing value on a video
        // returns 8.
        val items = Talk.inbox("{\"items\":[{\"\":\"1\",\"kind\":\"photo\",\"why\":\"w\",\"from\":\"F\",\"seconds\":40}," +
            "{\"\":\"2\",\"kind\":\"bogus\"},{\"kind\":\"note\"},{\"\":\"3\",\"kind\":\"note\",\"text\":\"t\",\"seconds\":1}," +
            "{\"\":\"4\",\"kind\":\"video\",\"why\":\"" + "v".repeat(200) + "\"}]}")!!
        assertEquals(listOf(Box("1", "photo", "w", "", "F", 15), Box("3", "note", "", "t", "", 3),
            Box("4", "video", "v".repeat(200), "", "", 8)), items)
        assertEquals(emptyList<Box>(), Talk.inbox("{\"items\":[]}"))
        assertNull(Talk.inbox("{\"items\":{}}"))
        // waitNotice takes the first box whose id is not in the seen set. It returns the sender
        // and the text followed by how many other unseen boxes remain: 2, then 1, then none.
        assertEquals("F" to "w2", Talk.waitNotice(items, emptySet()))
        assertEquals("" to "t1", Talk.waitNotice(items, setOf("1")))
        // With only the video unseen, its 200-character why is cut to 120 and no count follows.
        assertEquals("" to "v".repeat(120), Talk.waitNotice(items, setOf("1", "3")))
        // When every box is seen there is nothing to notice and the result is null.
        assertNull(Talk.waitNotice(items, setOf("1", "3", "4")))
    }

    @Test fun checkLinesFollowStatusAndBody() {
        fun lines(st: Int, body: String?, mic: Boolean = true, glasses: Boolean = false, voice: String = "") =
            Talk.checkLines(st, body, mic, true, glasses, "1.2.0 (abc)", voice)
        // With the microphone denied, the second line reports the missing permission.
        assertEquals("✗ 마이크 권한 없음", lines(0, null, mic = false)[1])
        // Status 401 yields four lines, with the broken-key line second.
        assertEquals(listOf("", "✗ 안경 열쇠가 끊김 · 메뉴 › 다시 짝짓기", "", ""), lines(401, null))
        assertEquals("✗ 서버가 이상한 답 (200)", lines(200, "{bad")[0])
        assertEquals(listOf("✓ 서버 · 열쇠 (L)", "M", "✓ 받아 적기 (서버)", "1.2.01.3.0", "", ""),
            lines(200, "{\"label\":\"L\",\"model\":{\"set\":true,\"name\":\"M\"},\"hear\":true,\"say\":true,\"latest\":\"1.3.0\"}"))
        // With the model unset, the second line tells where to add one. glasses moves
        // transcription to the glasses, and a non-empty voice shows speaking as not yet checked.
        assertEquals(listOf("✓ 서버 · 열쇠", "✗ 모델 없음 · 휴대폰 설정 › 모델에서 넣기", "✓ 받아 적기 (안경)", "· 읽어 주기 확인 전", "1.2.0"),
            lines(200, "{\"model\":{\"set\":false}}", glasses = true, voice = "x").dropLast(2))
        // A set model that reports an error shows that error text as its line.
        assertEquals("bad key", lines(200, "{\"model\":{\"set\":true,\"\":false,\"error\":\"bad key\"}}")[1])
    }

    @Test fun notesWriteReadAdd() {
        // Text in notesJson is cut to 1500 characters, and at is written as a number, read back as
        // 5L.
        val o = Json.obj(Talk.notesJson(listOf(Note("k", "a\"b", 5), Note("e", "x".repeat(2000), 6)), "1.0"))
        val it = Json.list(o, "items")
        assertEquals(listOf("k", "a\"b", "1.0", 5L), listOf("kind", "text", "app", "at").map { k -> it[0][k] })
        assertEquals(1500, Json.str(it[1], "text").length)
        // An empty or missing kind becomes error, an entry with empty text is dropped, and a
        // missing time becomes 0.
        assertEquals(listOf(Note("error", "x", 7), Note("error", "y", 0)),
            Talk.notesRead("{\"items\":[{\"kind\":\"\",\"text\":\"x\",\"\":7},{\"kind\":\"k\",\"text\":\"\"},{\"text\":\"y\"}]}"))
        assertEquals(emptyList<Note>(), Talk.notesRead(null))
        val ten = (1..10).map { Note("k", "t$it", 0) }
        // Adding a note with the same kind and text as the last one changes nothing.
        assertEquals(ten, Talk.notesAdd(ten, Note("k", "t10", 9)))
        // A different note is appended and the oldest dropped, so the list stays at ten.
        assertEquals(ten.drop(1) + Note("e", "t10", 9), Talk.notesAdd(ten, Note("e", "t10", 9)))
        assertEquals("2.0", Talk.latestOf("{\"ok\":true,\"n\":3,\"latest\":\"2.0\"}"))
    }

    @Test fun sentencesAndEnds() {
        val t = "Hi. This is version 3.14 now! Second line here\nok"
        // The split happens after "!", not inside 3.14, and "Hi." stays joined to what follows.
        // The newline inside the second sentence becomes a space.
        assertEquals(listOf("Hi. This is version 3.14 now!", "Second line here ok"), Talk.sentences(t))
        assertEquals(listOf("short"), Talk.sentences(" short "))
        assertEquals(listOf(47, 47, 0, 0), listOf(Talk.sentenceEnd(t, 0), Talk.sentenceEnd(t, 29),
            Talk.sentenceEnd(t, 0, 50), Talk.sentenceEnd("Hello world again.", 0)))
    }

    @Test fun sampleNewerAndAsks() {
        assertEquals(listOf(2, 1, 1, 2, 4), listOf(Talk.sample(4000, 3000), Talk.sample(1600, 1200),
            Talk.sample(10, 3199), Talk.sample(3200, 10), Talk.sample(4000, 3000, 640)))
        // 기준 b는 charArrayOf()로 나누니 점이 든 b는 0으로 읽힌다
        assertEquals(listOf(true, false, true, false, false, true),
            listOf("4" to "3", "1.2" to "3", "3.0.1" to "3", "3.0.0" to "3", "" to "0", "1.2.0" to "1.2.0").map { Talk.newer(it.first, it.second) })
        // The frame count goes into the bracketed preamble, and the question is trimmed after a
        // newline.
        assertEquals("[안경 카메라로 8초 동안 1초마다 찍은 사진 8장입니다. 순서대로 이어진 장면으로 보세요.]\n뭐 해?", Talk.clipAsk(8, " 뭐 해? "))
        // A blank question is replaced by CLIP_DEFAULT.
        assertTrue(Talk.clipAsk(3, " ").endsWith("\n" + Talk.CLIP_DEFAULT))
        // Of eight caption lines only the last six, l3 to l8, are kept. The heard text is trimmed
        // and a blank question adds EAR_DEFAULT.
        val ear = Talk.earAsk(15, " hi ", (1..8).map { "l$it" }, "")
        assertEquals("[방금 안경 마이크로 15초 동안 들은 소리를 받아 적은 글]\nhi\n[같은 때 휴대폰에서 난 소리의 자막]\n" +
            (3..8).joinToString("\n") { "l$it" } + Talk.EAR_DEFAULT, ear)
        // A non-blank question is trimmed and appended in place of the default.
        assertTrue(Talk.earAsk(5, "", emptyList(), " q ").endsWith("있음)q"))
    }

    @Test fun videoBodyParses() {
        // Frames, the said text with its quote, and the every interval as a number all read back
        // unchanged.
        val o = Json.obj(Talk.videoBody(listOf("data:a", "b"), "말\"", 1.5))
        assertEquals(listOf("data:a", "b"), Json.at(o, "frames"))
        assertEquals("말\"", Json.str(o, "said"))
        assertEquals(1.5, Json.num(o, "every"))
    }
}
