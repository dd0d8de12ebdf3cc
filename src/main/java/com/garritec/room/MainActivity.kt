/*
 * The app's start: a lens screen drawn by Face that talks to the room server. It pairs with the
 * phone, listens and asks, shows and reads the answer, and runs the camera, ear, box, check and
 * settings jobs. Each asynchronous step carries a token (turn, lt, clipTok, earTok, recTok,
 * readTurn), so results of an older step are dropped.
 */
package com.garritec.room

import android.Manifest
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.garritec.kit.Clip
import com.garritec.kit.Ears
import com.garritec.kit.Json
import com.garritec.kit.LensActivity
import com.garritec.kit.Mic
import com.garritec.kit.MicTune
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * 이음 — 안경에서 말로 묻고 렌즈로 답을 본다.
 */
class MainActivity : LensActivity() {

    /**
     * stage picks the scene that scene() builds and what tap, next and prev do.
     */
    enum class Stage { HOME, HEAR, ANSWER, SHOT, CLIP, REC, BOX, READ, CHECK }

    /** 설정 창의 한 줄. right는 오른쪽 값, tone 2는 경고. */
    data class Pick(val text: String, val right: () -> String = EmptyPickLabel, val tone: Int = 0,
                    val action: () -> Unit)

    /**
     * keep and the other lateinit fields are set in onCreate; draw() checks face before using it.
     */
    lateinit var keep: SharedPreferences
    lateinit var face: Face
    lateinit var ears: Ears
    lateinit var eye: Eye
    lateinit var cue: Cue
    lateinit var voice: Voice
    /**
     * pace is reset with again() when reading restarts, and done() is called when a read shot ends
     * or is dropped.
     */
    val pace = Look.Pace()
    private lateinit var qr: ImageView

    var stage = Stage.HOME
    var why = ""
    var heard = ""
    private var answer = ""
    private var page = 0
    private var retryAt = 0L
    /**
     * Pairing, asking, home and the transcribe steps bump turn. Background results compare the
     * value they captured and drop themselves if turn has moved.
     */
    var turn = 0
    /**
     * lt is the listening token; hushEars bumps it so callbacks from the old listen
     * (ListenAfterCue) no longer match.
     */
    var lt = 0
    var following = false
    var look: String? = null
    var earCtx: String? = null
    var key = ""
    var base = ""
    /**
     * pending holds the running ask thread and is cleared when its answer is handled.
     */
    var pending: Thread? = null
    var follow = true
    var aloud = true
    var autoOpen = false
    var waitBg = false
    var resumedNow = false
    /**
     * boxQ holds queued box requests; boxScene shows the front one and next() rotates it to the
     * back.
     */
    val boxQ = ArrayDeque<Talk.Box>()
    /**
     * Ids are only ever added, so a request already queued once is never queued again by later
     * polls, even after leaving boxQ.
     */
    private val boxSeen = HashSet<String>()
    private var boxLoop: Runnable? = null
    private var pairing: Talk.Pair? = null
    /**
     * pairFrom and pairUntil bound the pairing window: pairUntil is now plus p.minutes × 60000,
     * e.g. 5 minutes gives 300000 ms.
     */
    private var pairFrom = 0L
    private var pairUntil = 0L
    private var notes = listOf<Talk.Note>()
    private var latest = ""

    /**
     * Each clip token bump makes late mic and shot callbacks from an older clip ignore themselves.
     */
    var clipTok = 0
    var clipPcm = ShortArray(0)
    var clipMic: Mic? = null
    var clipN = 0
    /**
     * Rates start at 16000 and are overwritten with the rate the mic actually reports.
     */
    var clipRate = 16000
    var clipLeft = 0
    val clipFrames = ArrayList<String>()
    var earTok = 0
    var earN = 0
    var earRate = 16000
    private var earPcm = ShortArray(0)
    private var earMic: Mic? = null
    /**
     * earAt is the ear start time, used for the countdown and for the length sent with the
     * question.
     */
    internal var earAt = 0L
    var recTok = 0
    var recN = 0
    var recRate = 16000
    var recLeft = 0
    val recFrames = ArrayList<String>()
    private var recPcm = ShortArray(0)
    private var recMic: Mic? = null
    /**
     * readTurn is the read loop's own token; home() bumps it along with turn.
     */
    var readTurn = 0
    var readLines = listOf<Look.Line>()
    var readAt = 0L
    var readMs = 0L
    private var live = false
    private var liveLines = listOf<Look.Heard>()
    private val rows = ArrayList<String>()
    private var checking = false
    private var jasWant = false
    private var jasLine = ""

    /**
     * Lazily read once; any lookup failure or missing name gives "".
     */
    private val ver by lazy {
        try { packageManager.getPackageInfo(packageName, 0).versionName ?: "" } catch (e: Exception) { "" }
    }
    /**
     * A stored "jasynq" address overrides the edition's built-in one.
     */
    private val jas get() = keep.getString("jasynq", null) ?: Edition.JASYNQ

    /**
     * Preferences are read before the views exist. Face is given the busy check, and the QR view
     * sits hidden, 200×200, at the right centre. setup() runs only after voice exists, and the
     * intro shows until its flag is stored.
     */
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        keep = getSharedPreferences("room", MODE_PRIVATE)
        follow = keep.getBoolean("follow", true)
        aloud = keep.getBoolean("aloud", true)
        autoOpen = keep.getBoolean("autoOpen", false)
        waitBg = keep.getBoolean("waitBg", false)
        notes = Talk.notesRead(keep.getString("notes", null))
        face = Face(this) { busy }
        canvas.addView(face, FrameLayout.LayoutParams(-1, -1))
        qr = ImageView(this).apply { visibility = View.GONE; setBackgroundColor(Color.WHITE) }
        canvas.addView(qr, FrameLayout.LayoutParams(200, 200, Gravity.END or Gravity.CENTER_VERTICAL))
        bare(true)
        ears = Ears(this)
        eye = Eye(this)
        cue = Cue(this)
        // The voice fetches speech by POSTing the text to /agent/say; it gets the WAV bytes only
        // on status 200, otherwise null.
        voice = Voice(this) { t ->
            val (st, wav) = call("POST", "$base/agent/say", Talk.sayBody(t), json())
            if (st == 200) wav else null
        }
        setup()
        if (!keep.getBoolean("intro", false)) intro()
    }

    /**
     * Stops the background wait, then, if paired, schedules OnResumeAction after 500 ms when not
     * busy, and refreshes JASYNQ when a token is stored.
     */
    override fun onResume() {
        super.onResume()
        resumedNow = true
        Wait.stop(this)
        if (key.isNotEmpty()) {
            if (!busy) later(500, OnResumeAction(this))
            if (keep.getString("jasToken", "")!!.isNotEmpty()) jasSync()
        }
    }

    /**
     * Follow-up listening is dropped before the activity pauses.
     */
    override fun onPause() {
        resumedNow = false
        hushEars()
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        // The background wait starts only when it is enabled and the glasses are paired.
        if (waitBg && key.isNotEmpty()) Wait.start(this)
    }

    /**
     * Releases ears, voice, camera and all three mics.
     */
    override fun onDestroy() {
        ears.stop(); voice.hush(); eye.close()
        clipMic?.stop(); earMic?.stop(); recMic?.stop()
        super.onDestroy()
    }

    // ──── 서버 ────

    fun auth(): Map<String, String> = mapOf("Authorization" to "Bearer $key")

    /**
     * Decodes the body as UTF-8; a null body, as with a streamed reply, becomes "".
     */
    fun http(method: String, url: String, body: String?, headers: Map<String, String>,
             bytes: ByteArray? = null): Pair<Int, String> =
        call(method, url, body, headers, bytes).let { it.first to (it.second?.toString(Charsets.UTF_8) ?: "") }

    /**
     * call is in the companion so code without the activity instance can make requests.
     */
    companion object {
        /**
         * 한 번의 HTTP 요청 → (상태, 본문). 닿지 못하면 상태 0과 Talk.netWhy로 풀어 쓴 원인.
         * each가 있으면 200 본문을 줄마다 넘기고 본문은 null.
         */
        fun call(method: String, url: String, body: String?, headers: Map<String, String>,
                 bytes: ByteArray? = null, each: ((String) -> Unit)? = null): Pair<Int, ByteArray?> = try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.requestMethod = method
            // 15 s to connect and 60 s between reads.
            c.connectTimeout = 15000
            c.readTimeout = 60000
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            val out = bytes ?: body?.toByteArray()
            // bytes take precedence over body; with neither, no request body is sent.
            if (out != null) { c.doOutput = true; c.outputStream.use { it.write(out) } }
            val st = c.responseCode
            // Statuses from 400 up read the error stream, which may be null; input?.use then gives
            // a null body.
            val input = if (st < 400) c.inputStream else c.errorStream
            // In streaming mode each line goes to each as it arrives, and only a 200 reply is
            // streamed.
            if (each != null && st == 200) { input.bufferedReader().forEachLine(each); st to null }
            else st to input?.use { it.readBytes() }
        } catch (e: Exception) {
            // Walks the cause chain into (class name, message) pairs so Talk.netWhy can word the
            // reason; status 0 marks "not reached".
            val chain = generateSequence<Throwable>(e) { it.cause }
                .map { it.javaClass.simpleName to (it.message ?: "") }.toList()
            0 to Talk.netWhy(chain).toByteArray()
        }
    }

    /**
     * JSON requests carry the bearer key plus the content type.
     */
    private fun json() = auth() + mapOf("Content-Type" to "application/json")

    /** 실패한 요청을 사람 말로 — 닿지 못했으면 그 원인, 아니면 상태. */
    private fun failText(st: Int, body: String?) = if (st <= 0) body ?: Talk.failSay(st) else Talk.failSay(st)

    /**
     * Every background job gets its own named thread.
     */
    private fun bg(name: String, run: () -> Unit) = Thread(run, name).start()

    // ──── 시작과 짝짓기 ────

    /** 열쇠가 있으면 홈, 없으면 짝짓기부터. */
    fun setup() {
        // base falls back from the stored value to the edition's value to the default.
        key = keep.getString("key", "") ?: ""
        base = keep.getString("base", null) ?: Edition.BASE ?: Talk.DEFAULT_BASE
        // The old box loop is stopped first, so at most one 20 s poll loop runs.
        stop(boxLoop); boxLoop = null
        if (key.isEmpty()) { pair(); return }
        pairing = null
        home()
        pollBox()
        boxLoop = every(20000) { pollBox() }
    }

    /** 열쇠를 버리고 다시 짝짓는다. 401을 받았을 때도. */
    fun forget() {
        // The key is cleared in memory and in preferences before setup(), so setup() goes straight
        // to pairing.
        key = ""
        keep.edit().remove("key").apply()
        Wait.stop(this)
        setup()
    }

    fun pair() {
        // Taking a new turn makes any older pair or poll result ignore itself.
        val mine = ++turn
        stage = Stage.HOME; pairing = null; why = "휴대폰과 잇는 중…"; draw()
        bg("room-pair") {
            val (st, body) = http("POST", "$base/agent/pair/start", "{}",
                mapOf("Content-Type" to "application/json"))
            val p = if (st == 200) Talk.pairStart(body) else null
            ui.post {
                if (mine != turn) return@post
                if (p == null) {
                    // The hint tells the user to tap; tap() re-pairs only while no code is
                    // showing.
                    why = (if (st == 200) "짝짓기 답이 이상합니다" else failText(st, body)) + " · 톡: 다시"
                    draw(); return@post
                }
                val now = System.currentTimeMillis()
                // Example: minutes 10 at now gives pairUntil = now + 600000.
                pairing = p; pairFrom = now; pairUntil = now + p.minutes * 60000L; why = ""
                qr.setImageBitmap(qrBitmap(Talk.pairLink(base, p.code)))
                draw()
                // Polling starts 2 s after the code is shown, bound to this turn and window.
                later(2000, PollAction(mine, this, p, pairUntil))
            }
        }
    }

    fun poll(p: Talk.Pair, until: Long, tok: Int) {
        // After the window ends the code is dropped and, after 1.5 s, PairTurnAction runs for the
        // same token.
        if (System.currentTimeMillis() > until) {
            pairing = null; why = "시간이 지나 새 숫자를 받습니다"; draw()
            later(1500, PairTurnAction(tok, this)); return
        }
        // The poll path may be absolute or relative to base.
        val url = if (p.poll.startsWith("http")) p.poll else base + p.poll
        bg("room-poll") {
            val (st, body) = http("GET", url, null, emptyMap())
            // 닿지 못한 폴링은 기다림으로 친다.
            val got = if (st == 200) Talk.pairPoll(body) else if (st <= 0) "" else null
            ui.post {
                if (tok != turn) return@post
                when {
                    got == null -> { pairing = null; why = "짝짓기가 끝났습니다 · 톡: 다시"; draw() }
                    got.isEmpty() -> later(2000, PollAction(tok, this, p, until))
                    else -> { keep.edit().putString("key", got).apply(); cue.ok(); setup() }
                }
            }
        }
    }

    /**
     * Draws the QR matrix with a 4-module white margin on each side. For example, a 25-module code
     * gives n = 33, scaled to 132 px without smoothing.
     */
    private fun qrBitmap(text: String): Bitmap {
        val m = Qr.make(text)
        val n = m.size + 8
        val px = IntArray(n * n) { i ->
            val y = i / n - 4; val x = i % n - 4
            // Cells outside the matrix, including the margin, are white.
            if (y in m.indices && x in m[y].indices && m[y][x]) Color.BLACK else Color.WHITE
        }
        return Bitmap.createScaledBitmap(Bitmap.createBitmap(px, n, n, Bitmap.Config.ARGB_8888), n * 4, n * 4, false)
    }

    /** 처음 한 번 보여 주는 소개. */
    private fun intro() {
        // i lives in the closure, so the modal keeps its page between calls.
        var i = 0
        open(object : Modal {
            override fun draw() {
                val (title, body, foot) = Talk.INTRO[i]
                paint("◆ ${Edition.NAME}", title, body, foot.ifEmpty { "톡: 다음 · ${i + 1} / ${Talk.INTRO.size}" })
            }
            override fun tap() {
                if (i + 1 < Talk.INTRO.size) { i++; draw(); return }
                // The intro flag is stored only on the last page, so closing early shows the intro
                // again next start.
                keep.edit().putBoolean("intro", true).apply()
                close()
            }
            override fun prev() { if (i > 0) { i--; draw() } }
        })
    }

    /** 쓰는 법 — Talk.GUIDE를 한 장씩. */
    private fun guide() {
        var i = 0
        open(object : Modal {
            override fun draw() = paint("◆ ${GuideLabel()}", Talk.GUIDE[i].first,
                Talk.GUIDE[i].second, "쓸기: 넘기기 · ${i + 1} / ${Talk.GUIDE.size}")
            // Tapping on the last page closes the guide.
            override fun tap() { if (i + 1 < Talk.GUIDE.size) { i++; draw() } else close() }
            override fun next() = tap()
            override fun prev() { if (i > 0) { i--; draw() } }
        })
    }

    // ──── 그리기 ────

    public override fun draw() {
        // Drawing is skipped until onCreate has created face.
        if (!::face.isInitialized) return
        face.scene = scene()
        // The QR shows only while a pairing code is active and no key is stored.
        qr.visibility = if (pairing != null && key.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun scene(): Face.Scene {
        val hot = why.isNotEmpty()
        if (key.isEmpty()) {
            // Without a pairing code this is the status screen, with why as its body.
            val p = pairing ?: return Face.Scene(head = "짝짓기", title = "휴대폰과 잇기", body = why, hot = hot,
                foot = "톡: 다시", key = "pair")
            return Face.Scene(head = "짝짓기", title = Talk.spaced(p.code), body = Talk.PAIR_HOW, narrow = true,
                key = "pair-code", foot = "휴대폰 이음에서 누르기",
                link = Face.Link(listOf("숫자", "휴대폰", "열쇠"), 1, from = pairFrom, until = pairUntil))
        }
        return when (stage) {
            // The home body joins why, the JASYNQ line and a new-version notice, skipping empty
            // ones.
            Stage.HOME -> Face.Scene(head = Edition.NAME, orb = true,
                mode = if (hot) Face.Mode.ALERT else Face.Mode.IDLE,
                title = if (boxQ.isNotEmpty()) "부탁 ${boxQ.size}" else "톡 하고 말하세요",
                body = listOf(why, jasLine, if (Talk.newer(latest, ver)) "새 버전 $latest" else "")
                    .filter { it.isNotEmpty() }.joinToString("\n"),
                hot = hot, key = "home", foot = "톡: 말하기 · 쓸기: 사진 · 길게: 도구")
            // earMic set means ambient listening. big counts down whole seconds, never below 0:
            // with EAR_SECS 30 and 12 400 ms gone, 30 − 12 = 18.
            Stage.HEAR -> if (earMic != null) Face.Scene(head = EarLabel(), title = "주변 소리 듣는 중",
                big = "${(Talk.EAR_SECS - (System.currentTimeMillis() - earAt) / 1000).coerceAtLeast(0)}",
                key = "ear", foot = "톡: 그만 듣기")
            else Face.Scene(head = Edition.NAME, orb = true, mode = Face.Mode.LISTEN,
                title = heard.ifEmpty { "듣고 있어요" }, body = why, key = "hear",
                lead = if (look != null) "사진과 함께" else "", foot = "톡: 다 말함 · 뒤로: 그만")
            Stage.ANSWER -> answerScene()
            Stage.SHOT -> Face.Scene(head = PhotoLabel(), title = "찍는 중", body = why, hot = hot,
                mode = Face.Mode.THINK, key = "shot")
            Stage.CLIP -> Face.Scene(head = ClipLabel(), title = "찍으며 듣는 중 · 말하세요",
                big = "$clipLeft", body = why, key = "clip", foot = "톡: 일찍 끝내고 묻기")
            Stage.REC -> Face.Scene(head = "영상 부탁", title = "찍는 중", big = "$recLeft", key = "rec",
                foot = "톡: 일찍 끝내기")
            Stage.BOX -> boxScene()
            // Live mode shows the last five caption lines. The read foot shows readMs in tenths:
            // 1234 ms → 1234/100 = 12 → 1.2 s.
            Stage.READ -> if (live) Face.Scene(head = "휴대폰 소리 자막", key = "live", body = why, hot = hot,
                flow = true, list = liveLines.takeLast(5).map { l -> Look.show(Look.Line(l.src, l.to)) }
                    .map { (main, small) -> Face.Item(main, small) }, foot = "뒤로: 그만")
            else Face.Scene(head = ReadLabel(), key = "read", body = why, hot = hot,
                list = readLines.map { l -> Look.show(l).let { (main, small) -> Face.Item(main, small) } },
                title = if (readLines.isEmpty()) "글자를 바라보세요" else "",
                foot = if (readMs > 0) "톡: 다시 읽기 · ${readMs / 100 / 10.0}초" else "톡: 다시 읽기")
            // Rows starting with ✗ get tone 2, rows starting with · get tone 3, and all others 0.
            Stage.CHECK -> Face.Scene(head = CheckLabel(), key = "check",
                list = rows.map { Face.Item(it, tone = if (it.startsWith("✗")) 2 else if (it.startsWith("·")) 3 else 0) },
                foot = if (checking) "점검 중…" else "톡: 닫기")
        }
    }

    private fun answerScene(): Face.Scene {
        val like = Face.Scene(head = Edition.NAME, orb = true, lead = heard.take(40), flow = true, foot = "톡: 다시 묻기")
        // While no text has arrived it is the thinking scene, with a retry link when a retry is
        // scheduled.
        if (answer.isEmpty()) return like.copy(mode = Face.Mode.THINK, body = why, hot = why.isNotEmpty(), key = "think",
            link = if (retryAt > 0) Face.Link(listOf("보냄", "답"), 0, retryAt = retryAt) else null)
        // Falls back to a single page when face gives no split.
        val pages = face.pages(answer, like) ?: listOf(answer)
        // next() can push page past the end, so it is clamped here on every draw.
        page = page.coerceIn(0, pages.size - 1)
        // The key includes turn and page, so each answer page is a distinct scene.
        return like.copy(body = pages[page], at = page, of = pages.size, key = "answer$turn-$page")
    }

    private fun boxScene(): Face.Scene {
        val b = boxQ.firstOrNull() ?: return Face.Scene(head = "부탁", title = "남은 부탁이 없습니다", key = "box")
        // The title comes from the notice for this one box, or its kind when there is none.
        val title = Talk.waitNotice(listOf(b), emptySet())?.first ?: b.kind
        return when (b.kind) {
            "photo" -> Face.Scene(head = "부탁 · ${boxQ.size}", title = title, body = listOf(b.why, why).filter { it.isNotEmpty() }
                .joinToString("\n"), key = "box-${b.id}", foot = "톡: 찍기 · 길게: ${HoldLabel()}")
            "video" -> Face.Scene(head = "부탁 · ${boxQ.size}", title = title, body = listOf(b.why, why)
                .filter { it.isNotEmpty() }.joinToString("\n"), big = "${b.seconds}초", key = "box-${b.id}",
                foot = "톡: 찍기 시작")
            else -> Face.Scene(head = "부탁 · ${boxQ.size}", title = title, body = b.text, flow = true,
                key = "box-${b.id}", foot = "톡: 읽음")
        }
    }

    /** 무슨 일이든 그만두고 홈으로. */
    private fun home() {
        // Bumping both tokens makes every pending result and read loop drop itself.
        turn++; readTurn++
        if (stage == Stage.CLIP) stopClip(false)
        // Running clip, rec and ear jobs are stopped without keeping what they gathered.
        if (stage == Stage.REC) stopRec(false)
        if (earMic != null) stopEar(false)
        ears.stop(); voice.hush()
        camClose()
        // Resets the live, check, JASYNQ-capture and retry state.
        live = false; checking = false; jasWant = false; retryAt = 0
        stage = Stage.HOME; why = ""; heard = ""
        draw()
    }

    // ──── 손짓 ────

    override fun tap() {
        // Before pairing, a tap only restarts pairing when no code is shown.
        if (key.isEmpty()) { if (pairing == null) pair(); return }
        when (stage) {
            Stage.HOME -> listen()
            // In ambient mode a tap ends listening and keeps the sound; otherwise it stops speech
            // listening.
            Stage.HEAR -> if (earMic != null) stopEar(true) else ears.stop()
            Stage.ANSWER -> { voice.hush(); listen() }
            Stage.SHOT -> Unit
            Stage.CLIP -> stopClip(true)
            Stage.REC -> stopRec(true)
            Stage.BOX -> boxAct()
            // A tap resets the read pace and clears the message; live captions ignore taps.
            Stage.READ -> if (!live) { pace.again(); why = ""; draw() }
            // The check screen closes only after the checks finish.
            Stage.CHECK -> if (!checking) home()
        }
    }

    override fun next() {
        when {
            key.isEmpty() -> Unit
            // Swiping from home takes a photo, on an answer turns the page, and in the box rotates
            // the queue when there are two or more.
            stage == Stage.HOME -> photo()
            stage == Stage.ANSWER -> { page++; draw() }
            stage == Stage.BOX && boxQ.size > 1 -> { boxQ.addLast(boxQ.removeFirst()); draw() }
        }
    }

    override fun prev() {
        when {
            stage == Stage.ANSWER && page > 0 -> { page--; draw() }
            // From home, prev opens the box if anything is queued.
            stage == Stage.HOME && boxQ.isNotEmpty() -> showBox()
        }
    }

    override fun hold() {
        val b = boxQ.firstOrNull()
        // 사진 부탁은 길게 눌러 휴대폰 카메라에 맡긴다.
        if (stage == Stage.BOX && b?.kind == "photo") { boxQ.removeFirst(); showBox(); return }
        tools("도구", extra = listOf(
            PhotoLabel() to { photo() },
            ClipLabel() to { startClip() },
            EarLabel() to { startEar() },
            ReadLabel() to { openRead() },
            "휴대폰 소리 자막" to { openLive() },
            GuideLabel() to { guide() },
            CheckLabel() to { check() },
            "설정" to { settings() },
        ))
    }

    override fun back(): Boolean {
        // Returning false reports back as not handled; this happens only at home with no message.
        if (stage == Stage.HOME && why.isEmpty()) return false
        home(); return true
    }

    // ──── 듣고 묻기 ────

    fun fail(msg: String) {
        // Failures play the error cue and return home with the message.
        cue.oops()
        stage = Stage.HOME; why = msg; draw()
    }

    /**
     * Listening starts only after the microphone permission result reaches ListenStart.
     */
    fun listen(quiet: Boolean = false) = need(arrayOf(Manifest.permission.RECORD_AUDIO), ListenStart(quiet, this))

    /**
     * Results reach HearListener tagged with lt, so a stale listen can be recognised.
     */
    fun hear(lt: Int) = ears.start(HearListener(lt, this))

    /** 이어 듣기를 조용히 거둔다. */
    fun hushEars() {
        if (!following) return
        // Bumping lt invalidates callbacks from the follow-up listen.
        following = false; lt++
        ears.stop(); draw()
    }

    fun ask(text: String, image: String? = null, id: String? = null, attempt: Int = 0,
            frames: List<String>? = null) {
        // While a JASYNQ link is awaited, the next utterance is taken as the link code, not a
        // question.
        if (jasWant) { jasWant = false; jasLink(text); return }
        val mine = ++turn
        // A new id is "g" plus the time in base 36; retries pass the same id back in.
        val mid = id ?: "g" + System.currentTimeMillis().toString(36)
        stage = Stage.ANSWER; heard = text; answer = ""; why = ""; page = 0; retryAt = 0
        draw()
        val body = Talk.ask(mid, dev(), text, image, java.time.OffsetDateTime.now().toString(),
            frames ?: emptyList())
        val reply = Talk.Reply()
        // The reply streams: each line is fed to reply, and when feed returns true the partial
        // text is drawn, only if this turn is still current.
        val t = Thread({
            val (st, err) = call("POST", "$base/agent/ask", body, json() + mapOf("Accept" to "text/event-stream"),
                each = { line -> if (reply.feed(line)) ui.post { if (mine == turn) { answer = reply.text.toString(); draw() } } })
            // When the stream ends, the outcome is handled on the UI thread.
            ui.post { answered(mine, st, err?.toString(Charsets.UTF_8), reply, text, image, mid, attempt, frames) }
        }, "room-ask")
        pending = t
        t.start()
    }

    private fun answered(mine: Int, st: Int, err: String?, reply: Talk.Reply, text: String, image: String?,
                         id: String, attempt: Int, frames: List<String>?) {
        if (mine != turn) return
        pending = null
        val got = reply.text.isNotEmpty()
        // A 401 drops the key and starts pairing again.
        if (st == 401) { forget(); return }
        // 서버가 사진을 부탁하면 한 장 찍어 같은 물음으로 다시 보낸다.
        if (st == 200 && reply.photo && image == null) {
            stage = Stage.SHOT; why = ""; draw()
            withCam { ShootAction(mine, this, text, id)() }
            return
        }
        // Talk.retryAfter decides the wait from the attempt, status and whether text arrived; a
        // null wait means no retry.
        val wait = if (st == 200) null else Talk.retryAfter(attempt, st, got)
        if (wait != null) {
            retryAt = System.currentTimeMillis() + wait
            why = failText(st, err); draw()
            later(wait, AskRetry(mine, this, text, image, id, attempt, frames))
            return
        }
        retryAt = 0
        // A retry that never gets text ends here with an error note.
        if (!got) {
            note("error", "묻기 실패 ($st)")
            fail(if (st == 200) "답이 비어 있습니다 · 톡: 다시" else failText(st, err))
            return
        }
        answer = reply.text.toString(); draw()
        // After speaking, or at once when not reading aloud, the DoneNext step runs for this turn.
        val next = DoneThen(DoneNext(mine, this))
        if (aloud) voice.say(answer) { next() } else next()
    }

    /** 기록을 남기고 서버로 보낸다. 서버가 알려 준 최신 버전을 챙긴다. */
    fun note(kind: String, text: String) {
        // Notes are stored locally even when unpaired; they are sent only with a key, and the
        // reply updates latest.
        notes = Talk.notesAdd(notes, Talk.Note(kind, text, System.currentTimeMillis()))
        val body = Talk.notesJson(notes, ver)
        keep.edit().putString("notes", body).apply()
        if (key.isEmpty()) return
        bg("room-notes") {
            val (st, got) = http("POST", "$base/agent/notes", body, json())
            if (st == 200) ui.post { latest = Talk.latestOf(got); draw() }
        }
    }

    private fun dev(): String {
        // Falls back to the package name without an ANDROID_ID. The SHA-256 digest is joined with
        // DevHashFormat and cut to 16 characters.
        val id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: packageName
        return MessageDigest.getInstance("SHA-256").digest(id.toByteArray())
            .joinToString("", transform = DevHashFormat).take(16)
    }

    // ──── 카메라 ────

    private fun withCam(fail: (String) -> Unit = CamFail(this), then: () -> Unit) =
        need(arrayOf(Manifest.permission.CAMERA)) { ok -> if (ok) then() else fail("카메라 권한이 있어야 찍을 수 있습니다") }

    fun camFail(msg: String) {
        camClose()
        // On the box screen a camera failure only shows the message and stays there.
        if (stage == Stage.BOX) { why = msg; draw(); return }
        fail(msg)
    }

    fun camClose() = eye.close()

    /** 긴 변이 side 근처가 되게 줄여 다시 JPEG으로. fine이면 side에 꼭 맞춘다. */
    fun small(jpeg: ByteArray, side: Int, quality: Int, fine: Boolean = false): ByteArray {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The first pass reads only the bounds; a size of 0 or less means undecodable, and the
        // input is returned as is.
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, o)
        if (o.outWidth <= 0) return jpeg
        var bm = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size,
            BitmapFactory.Options().apply { inSampleSize = Talk.sample(o.outWidth, o.outHeight, side) }) ?: return jpeg
        val long = maxOf(bm.width, bm.height)
        // fine scales the long side to exactly side: for example, 1600×1200 with side 1024 becomes
        // 1024×768.
        if (fine && long > side) bm = Bitmap.createScaledBitmap(bm, bm.width * side / long, bm.height * side / long, true)
        return ByteArrayOutputStream().also { bm.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
    }

    /**
     * Shrinks to PHOTO_SIDE at quality 85, with base64 on one line.
     */
    fun dataUrl(jpeg: ByteArray) =
        "data:image/jpeg;base64," + Base64.encodeToString(small(jpeg, Talk.PHOTO_SIDE, 85), Base64.NO_WRAP)

    /** 사진 한 장 찍고 물음을 듣는다. */
    private fun photo() {
        val mine = ++turn
        stage = Stage.SHOT; look = null; why = ""; draw()
        withCam { LookAskAction(mine, this)() }
    }

    private fun startClip() {
        // The camera-permission failure goes to ClipStartError; capture starts after listenMs,
        // when the listen tone has settled.
        val mine = ++clipTok
        stage = Stage.CLIP; why = ""; clipLeft = Talk.CLIP_SECS; clipFrames.clear(); clipN = 0; clipRate = 16000
        draw()
        withCam(ClipStartError(mine, this)) { later(cue.listenMs, ClipStartAction(mine, this)) }
    }

    fun clipShot(tok: Int) {
        // Clip shots stop as soon as the token changes or the stage leaves CLIP.
        if (tok != clipTok || stage != Stage.CLIP) return
        eye.shot(ClipShotFrame(tok, this, System.currentTimeMillis()), ClipShotError(tok, this))
    }

    /** 영상 묻기를 끝낸다. keep이면 소리를 받아 적어 사진들과 함께 묻는다. */
    fun stopClip(keep: Boolean) {
        // The token is bumped first, so late mic chunks and shots are ignored.
        clipTok++
        clipMic?.stop(); clipMic = null
        camClose()
        if (!keep) return
        // The frames are copied before the background job, so clearing clipFrames for a new clip
        // does not change what is sent.
        val frames = ArrayList(clipFrames)
        val n = clipN; val rate = clipRate; val pcm = clipPcm
        stage = Stage.ANSWER; heard = ClipLabel(); answer = ""; why = "받아 적는 중…"; draw()
        val mine = ++turn
        bg("room-clip") {
            val said = transcribe(pcm, n, rate)
            ui.post { if (mine == turn) ask(Talk.clipAsk(frames.size, said), frames = frames) }
        }
    }

    /** 모은 소리를 /agent/hear로 받아 적는다. 짧거나 실패하면 빈 글. */
    private fun transcribe(pcm: ShortArray, n: Int, rate: Int): String {
        // Below 4000 samples nothing is sent; at 16000 Hz that is 0.25 s.
        if (n < 4000) return ""
        // The first n samples are sent as WAV, marked as Korean.
        val (st, body) = http("POST", "$base/agent/hear", null,
            auth() + mapOf("Content-Type" to "audio/wav", "x-lang" to "ko-KR"), Clip.wav(pcm, n, rate))
        return if (st == 200) Talk.heard(body) ?: "" else ""
    }

    private fun openMic(got: (ShortArray, Int) -> Unit): Mic? {
        // Without mic permission no mic is opened and callers get null.
        if (!has(Manifest.permission.RECORD_AUDIO)) return null
        val mic = Mic()
        val way = MicTune.saved(this)
        // A saved mic tuning is used when present.
        if (way != null) mic.startWay(way, got) else mic.start(on = got)
        return mic
    }

    // ──── 주변 소리 ────

    private fun startEar() = need(arrayOf(Manifest.permission.RECORD_AUDIO)) { ok ->
        if (!ok) { fail("마이크 권한이 있어야 들을 수 있습니다"); return@need }
        // home() clears every other job before the ear starts.
        home()
        val mine = ++earTok
        stage = Stage.HEAR; earN = 0; earRate = 16000; earAt = System.currentTimeMillis()
        // Room for EAR_SECS seconds at up to 48 kHz; EarPcmGot stops copying once it is full.
        earPcm = ShortArray(48000 * Talk.EAR_SECS)
        earMic = openMic(EarPcmGot(mine, this, earPcm))
        cue.listen(); draw()
        // EarCountdown ticks each second until time is up or the token changes.
        later(1000, EarTick(mine, this))
    }

    /** 듣기를 끝낸다. keep이면 받아 적고 휴대폰 자막과 묶어 물음을 기다린다. */
    fun stopEar(keep: Boolean) {
        earTok++
        earMic?.stop(); earMic = null
        if (!keep) return
        val n = earN; val rate = earRate; val pcm = earPcm
        // Clamped to 1..EAR_SECS: stopping after 0.4 s still reports 1.
        val secs = ((System.currentTimeMillis() - earAt) / 1000).toInt().coerceIn(1, Talk.EAR_SECS)
        val mine = ++turn
        cue.got(); why = "받아 적는 중…"; draw()
        bg("room-ear") {
            val said = transcribe(pcm, n, rate)
            val (st, body) = http("GET", "$base/agent/live", null, auth())
            // Each caption line uses its translation, or its source text when that is empty.
            val lines = (if (st == 200) Look.live(body)?.lines else null).orEmpty().map { it.to.ifEmpty { it.src } }
            ui.post {
                if (mine != turn) return@post
                // earCtx is built around the "{Q}" marker, and listening then starts for the
                // question.
                earCtx = Talk.earAsk(secs, said, lines, "{Q}")
                why = ""
                listen()
            }
        }
    }

    /** 휴대폰 소리 자막을 보여 준다. */
    private fun openLive() {
        home()
        // home() has already bumped turn, so the current value is the token.
        val mine = turn
        stage = Stage.READ; live = true; liveLines = emptyList(); draw()
        openLivePoll(mine)
    }

    fun openLivePoll(tok: Int) {
        // Polling continues every 1.5 s only while this turn, the READ stage and live mode all
        // hold.
        if (tok != turn || stage != Stage.READ || !live) return
        bg("room-live") {
            val (st, body) = http("GET", "$base/agent/live", null, auth())
            val l = if (st == 200) Look.live(body) else null
            ui.post {
                if (tok != turn || stage != Stage.READ || !live) return@post
                if (st == 401) { forget(); return@post }
                why = when {
                    l == null -> failText(st, body)
                    !l.on -> "휴대폰에서 소리 자막이 꺼져 있습니다"
                    else -> ""
                }
                // Look.keep merges new lines into those already shown.
                if (l != null) liveLines = Look.keep(liveLines, l.lines)
                draw()
                later(1500, OpenLivePollAction(tok, this))
            }
        }
    }

    // ──── 글자 읽기 ────

    private fun openRead() = withCam {
        home()
        // Only readTurn is bumped; home() already bumped it once more.
        val mine = ++readTurn
        stage = Stage.READ; live = false; readLines = emptyList(); readMs = 0
        pace.again(); pace.done()
        draw()
        LookReadAction(mine, this)()
    }

    fun readShot(tok: Int) {
        // A stale or off-stage shot still calls pace.done() before stopping.
        if (tok != readTurn || stage != Stage.READ) { pace.done(); return }
        eye.shot(ReadShotAction(tok, this)) { err -> pace.done(); LookReadFailAction(tok, this)(err) }
    }

    // ──── 부탁 상자 ────

    /** 서버의 상자를 살펴 새 부탁을 줄에 넣고 알린다. autoOpen이면 홈에서 바로 연다. */
    private fun pollBox() {
        // Results are dropped if the key changed meanwhile, for example after re-pairing.
        val mine = key
        bg("room-box") {
            val (st, body) = http("GET", "$base/agent/inbox", null, auth())
            val items = if (st == 200) Talk.inbox(body) else null
            ui.post {
                if (mine != key || items == null) return@post
                val fresh = items.filter { it.id !in boxSeen }
                // Without a notice nothing is queued or marked seen, so the same items are checked
                // again on the next poll.
                val n = Talk.waitNotice(fresh, emptySet()) ?: return@post
                fresh.forEach { boxSeen.add(it.id); boxQ.addLast(it) }
                cue.got()
                // autoOpen applies only at home; elsewhere the items are just queued, with the
                // cue.
                if (autoOpen && stage == Stage.HOME) showBox()
                else if (stage == Stage.HOME) { why = "${n.first} · ${n.second}"; draw() }
            }
        }
    }

    /** 줄의 첫 부탁을 연다. 남은 것이 없으면 홈으로. */
    fun showBox() {
        // When empty, the box closes to home only if it is open.
        if (boxQ.isEmpty()) { if (stage == Stage.BOX) { stage = Stage.HOME; why = ""; draw() }; return }
        stage = Stage.BOX; why = ""; draw()
    }

    private fun boxAct() {
        val b = boxQ.firstOrNull() ?: return showBox()
        when (b.kind) {
            "photo" -> withCam {
                why = "찍는 중…"; draw()
                eye.shot({ jpeg ->
                    cue.shutter(); camClose()
                    boxDone(b, Json.write(mapOf("id" to b.id, "image" to dataUrl(jpeg))),
                        { err -> why = err; draw() }, BoxReopen(this))
                }, CamFail(this))
            }
            "video" -> startRec(b)
            else -> {
                // Read-only requests are reported done at once, and failures are ignored.
                boxDone(b, Json.write(mapOf("id" to b.id)), IgnoreFail, Noop)
                showBox()
            }
        }
    }

    /** 부탁을 끝냈다고 서버에 알리고 줄에서 뺀다. */
    private fun boxDone(b: Talk.Box, body: String, failed: (String) -> Unit, then: () -> Unit) {
        // The request leaves the queue before the server answers, so a failed report does not
        // requeue it.
        boxQ.remove(b)
        bg("room-box-done") {
            val (st, got) = http("POST", "$base/agent/box/done", body, json())
            ui.post { if (st == 200) then() else failed(failText(st, got)) }
        }
    }

    private fun startRec(b: Talk.Box) = withCam {
        val mine = ++recTok
        stage = Stage.REC; why = ""; recLeft = b.seconds; recFrames.clear(); recN = 0; recRate = 16000
        // One second more than asked, at up to 48 kHz.
        recPcm = ShortArray(48000 * (b.seconds + 1))
        recMic = openMic(RecPcmGot(mine, this, recPcm))
        cue.listen(); draw()
        // The first shot starts the frame loop, which repeats through RecShotFrame.
        recShot(mine)
    }

    fun recShot(tok: Int) {
        if (tok != recTok || stage != Stage.REC) return
        eye.shot(RecShotFrame(this, tok, System.currentTimeMillis()), RecShotError(this, tok))
    }

    /** 녹화를 끝낸다. keep이면 사진들과 받아 적은 말을 상자에 보낸다. */
    fun stopRec(keep: Boolean) {
        // Bumping recTok drops late mic and shot callbacks.
        recTok++
        recMic?.stop(); recMic = null
        camClose()
        if (!keep) return
        // With no video request left, it only reshows the box.
        val b = boxQ.firstOrNull { it.kind == "video" } ?: return showBox()
        val frames = ArrayList(recFrames)
        val n = recN; val rate = recRate; val pcm = recPcm
        boxQ.remove(b)
        stage = Stage.BOX; why = "보내는 중…"; draw()
        bg("room-rec") {
            val said = transcribe(pcm, n, rate)
            val (st, body) = http("POST", "$base/agent/box/video?id=" + b.id,
                Talk.videoBody(frames, said, 1.0), json())
            ui.post {
                // No token check: the outcome is shown whatever screen is open.
                if (st == 200) { cue.ok(); BoxReopen(this)() }
                else { why = failText(st, body); draw() }
            }
        }
    }

    // ──── 점검 ────

    private fun check() {
        home()
        // home() has just bumped turn, so this is the check's token.
        val mine = turn
        stage = Stage.CHECK; rows.clear(); checking = true
        // The last row is a placeholder that the server result replaces.
        rows.add(ChecksServerLabel()); row("· 서버에 묻는 중…")
        bg("room-check") {
            val (st, body) = http("POST", "$base/agent/check", Talk.devBody(dev()), json())
            ui.post {
                if (mine != turn || stage != Stage.CHECK) return@post
                rows.removeAt(rows.size - 1)
                // Blank lines from the check are dropped.
                Talk.checkLines(st, body, has(Manifest.permission.RECORD_AUDIO), has(Manifest.permission.CAMERA),
                    ears.available, ver, voice.where).filter { it.isNotEmpty() }.forEach { rows.add(it) }
                latest = Talk.latestOf(body)
                rows.add(ChecksMicCamLabel())
                row("· 말소리 듣기…")
                // The same next step goes to the voice and to an 8 s timer, so the check goes on
                // even if the voice never calls back.
                val next = SpeakTestNext(mine, this, System.currentTimeMillis())
                voice.say("점검 중입니다. 이 말이 들리나요?", next)
                later(8000, SpeakTestTimeout(next))
            }
        }
    }

    fun row(s: String) { rows.add(s); draw() }

    /**
     * Replaces the last row, or adds one if there are none.
     */
    fun rowSet(s: String) { if (rows.isEmpty()) rows.add(s) else rows[rows.size - 1] = s; draw() }

    fun micTest(tok: Int) {
        row("· 마이크 · 하나, 둘, 셋 말해 보세요")
        MicTestAction(tok, this)()
    }

    fun camTest(tok: Int) {
        row("· 카메라 찍는 중…")
        withCam(CamTestRefused(tok, this), CamTestShot(tok, this, System.currentTimeMillis()))
    }

    fun checkDone() {
        checking = false
        cue.ok(); draw()
    }

    // ──── 설정 ────

    private val toggles = listOf("aloud", "follow", "autoOpen", "waitBg", "cue", "cloud")

    fun settings(at: Int = 0) {
        // Returns a lambda, so the right-hand value is read each time the menu draws.
        fun on(v: Boolean) = { if (v) "켬" else "끔" }
        val linked = keep.getString("jasToken", "")!!.isNotEmpty()
        openMenu("설정", listOf(
            Pick("답을 소리로 읽기", on(aloud)) {
                settingsToggle("aloud", aloud) { v -> SettingsLoud(this)(v); SettingsHushVoice(this)(v); SettingsSayLoud(this)(v) }
            },
            Pick("답 뒤에 이어 듣기", on(follow)) {
                settingsToggle("follow", follow) { v -> SettingsFollow(this)(v); SettingsFollowOff(this)(v) }
            },
            Pick("부탁 바로 열기", on(autoOpen)) { settingsToggle("autoOpen", autoOpen, SettingsAutoOpen(this)) },
            Pick("닫혀 있을 때 기다리기", on(waitBg)) {
                // Turning the wait on first asks for notification permission; turning it off
                // toggles directly.
                if (!waitBg) need(arrayOf(Manifest.permission.POST_NOTIFICATIONS), SettingsWaitBgToggle(this))
                else settingsToggle("waitBg", waitBg) { v -> SettingsWaitBgSet(this)(v); SettingsWaitBgStop(this)(v) }
            },
            Pick("소리·떨림", on(cue.on)) {
                settingsToggle("cue", cue.on) { v -> SettingsCueOn(this)(v); SettingsCueOk(this)(v) }
            },
            Pick("서버 목소리", on(voice.where == "서버")) {
                settingsToggle("cloud", voice.where == "서버", SettingsPreferCloud(this))
            },
            Pick("JASYNQ", { if (linked) "연결됨" else "" }) {
                // Unlinked with an address set, the next spoken text is captured as the link code.
                if (linked) SettingsJasMenu(this)()
                else if (jas.isEmpty()) { why = "이 빌드에는 JASYNQ 주소가 없습니다"; draw() }
                else { jasWant = true; why = "JASYNQ 연결 코드를 불러 주세요"; listen() }
            },
            Pick("다시 짝짓기", tone = 2) {
                // Both confirmation menus reopen settings on "no" or on back.
                openMenu("다시 짝짓기", listOf(
                    Pick("아니요", action = SettingsPanelReopen(this)),
                    Pick("예, 다시 짝짓습니다", tone = 2, action = SettingsForget(this))),
                    cancel = SettingsPanelReopen(this))
            },
            Pick("열쇠·주소 지우기", tone = 2) {
                openMenu("열쇠·주소 지우기", listOf(
                    Pick("아니요", action = SettingsReopenAtClearKeys(this)),
                    Pick("예, 지웁니다", tone = 2, action = SettingsClearKeys(this))),
                    cancel = SettingsReopenAtClearKeys(this))
            },
            Pick("버전", { ver }, action = Noop),
        ), at = at)
    }

    /** key의 값을 뒤집어 저장하고 after에 알린 뒤 그 줄에서 설정을 다시 연다. */
    fun settingsToggle(key: String, value: Boolean, after: (Boolean) -> Unit = SettingsToggleNoop) {
        // Stores the flipped value: true becomes false, and after(false) runs.
        keep.edit().putBoolean(key, !value).apply()
        after(!value)
        // Reopens on the toggled row, e.g. "cue" → 4; an unknown key gives 0.
        settings(toggles.indexOf(key).coerceAtLeast(0))
    }

    /** 고르기 창. 뒤로 닫으면 cancel. */
    fun openMenu(title: String, picks: List<Pick>, cancel: () -> Unit = Noop, at: Int = 0) {
        // picks must not be empty: coerceIn(0, -1) throws.
        var i = at.coerceIn(0, picks.size - 1)
        var picked = false
        open(object : Modal {
            override fun draw() = paint("◆ $title", "", picks.withIndex().joinToString("\n") { (n, p) ->
                (if (n == i) "▸ " else "  ") + (if (p.tone == 2) "! " else "") + p.text +
                    p.right().let { if (it.isEmpty()) "" else "  · $it" }
            }, "쓸기: 옮김 · 톡: 고름")
            override fun next() { i = (i + 1) % picks.size; draw() }
            // Moving wraps around: with 8 picks, prev from 0 goes to 7.
            override fun prev() { i = (i - 1 + picks.size) % picks.size; draw() }
            // picked is set before close so gone() does not also run cancel; the action runs after
            // the modal closes.
            override fun tap() { picked = true; close(); picks[i].action() }
            override fun gone() { if (!picked) { picked = true; cancel() } }
        })
    }

    // ──── JASYNQ ────

    private fun jasLink(text: String) {
        stage = Stage.HOME
        val code = Jas.code(text)
        // A code that Jas.code rejects stops here, with nothing sent.
        if (code == null) { why = "연결 코드는 10자입니다 · 설정에서 다시"; draw(); return }
        why = "JASYNQ 잇는 중…"; draw()
        bg("room-jas") {
            val (st, body) = http("POST", "$jas/exchange",
                Jas.exchangeBody(code, Build.MODEL ?: Edition.NAME, JasKey.publicKey()),
                mapOf("Content-Type" to "application/json"))
            // Any 2xx status counts as success.
            val id = if (st in 200..299) Jas.deviceId(body) else null
            if (id == null) { ui.post { why = Jas.why(st, body); draw() }; return@bg }
            keep.edit().putString("jasDevice", id).apply()
            // With the device id stored, the session is requested on the same background thread.
            jasSession()
        }
    }

    private fun jasSync() = bg("room-jas") { jasSession() }

    /** 서명으로 세션을 받고 요약을 가져온다. 백그라운드에서 부른다. */
    private fun jasSession() {
        // Runs off the UI thread; its results reach the screen only through ui.post.
        val id = keep.getString("jasDevice", "") ?: ""
        val ts = System.currentTimeMillis()
        val nonce = JasKey.nonce()
        val (st, body) = http("POST", "$jas/session",
            Jas.sessionBody(id, ts, nonce, JasKey.sign(Jas.message(id, ts, nonce))),
            mapOf("Content-Type" to "application/json"))
        val token = if (st in 200..299) Jas.token(body) else null
        // If no session token came back, the session status and body are reused for the error.
        val (st2, body2) = if (token == null) st to body
            else http("GET", "$jas/summary", null, mapOf("Authorization" to "Bearer $token"))
        val s = if (token != null && st2 == 200) Jas.summary(body2) else null
        ui.post {
            when {
                s != null -> {
                    // The token is stored only after a summary has been read with it.
                    keep.edit().putString("jasToken", token).apply()
                    jasLine = "JASYNQ · " + Jas.line(s) + Jas.unreadLine(s).let { if (it.isEmpty()) "" else "\n$it" }
                    why = ""
                }
                // If the server says the device is gone, the link is removed and the user is told.
                Jas.gone(st2, body2) -> jasForget(true)
                else -> why = Jas.why(st2, body2)
            }
            draw()
        }
    }

    /** JASYNQ 연결을 지운다. say면 철회되었다고 알린다. */
    fun jasForget(say: Boolean) {
        // Drops the key pair and both stored ids, and clears the home line.
        JasKey.drop()
        keep.edit().remove("jasDevice").remove("jasToken").apply()
        jasLine = ""
        if (say) { why = "JASYNQ 에서 이 안경이 철회되었습니다 · 설정에서 다시 이어 주세요"; draw() }
    }
}

/**
 * 주변 소리 듣기의 1초 틱 — EAR_SECS가 차면 듣기를 끝내고, 아니면 남은 초를 다시 그린다.
 */
object EarCountdown {
    fun tick(mine: Int, activity: MainActivity) {
        // Stops ticking once the ear token changes or the stage leaves HEAR.
        if (mine != activity.earTok || activity.stage != MainActivity.Stage.HEAR) return
        // The limit is EAR_SECS × 1000 ms; reaching it ends listening and keeps the sound,
        // otherwise the screen redraws and ticks again in 1 s.
        if (System.currentTimeMillis() - activity.earAt >= Talk.EAR_SECS * 1000L) activity.stopEar(true)
        else { activity.draw(); activity.later(1000, EarTick(mine, activity)) }
    }
}
