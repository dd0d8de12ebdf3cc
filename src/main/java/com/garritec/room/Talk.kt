package com.garritec.room

import com.garritec.kit.Json

/**
 * 대화(방)와 서버 응답을 다루는 순수 로직.
 *
 * 안드로이드 의존(Context·Store) 없이 둔다.
 */
object Talk {

    /** 말이 없을 때 대신 묻는 기본 질문. */
    const val LOOK_DEFAULT = "이게 뭐야? 보이는 것을 짧게 알려 줘"
    const val EAR_DEFAULT = "방금 들린 것이 무엇인지 짧게 알려 줘. 외국어면 한국어로 옮겨 주고, 노래 가사 같으면 어떤 노래인지 짐작해 줘"

    const val CLIP_DEFAULT = "영상에서 무슨 일이 일어나고 있는지 짧게 알려 줘"

    const val CLIP_SIDE = 640

    // 영상으로 묻기 — 초 수와 최대 장 수.
    const val CLIP_SECS = 8
    const val CLIP_MAX = 8

    // 기본 서버 주소.
    const val DEFAULT_BASE = "https://glim-rooms.example"

    // 사진 묻기 — 보낼 사진의 변 길이 기준(sample 참고).
    const val PHOTO_SIDE = 1600
    const val PAIR_HOW = "휴대폰 이음을 열면 이 숫자와 단추가 저절로 뜹니다. 숫자가 같으면 누르기만 하면 끝."

    const val FRAMES_MAX = 15
    const val FRAME_SIDE = 960
    const val EAR_SECS = 15

    // 첫 실행 소개 — (제목, 본문, 끝 문구).
    val INTRO = listOf(
        Triple("이음은 앱입니다", "", ""),
        Triple(
            "한 방에서 계속",
            "평소엔 '기본 대화' 한 방에서 이야기합니다.\n다른 방에서 한 이야기도 기억해 답합니다.\n예: \"내 안경 모델명이 뭐였지?\"",
            "",
        ),
        Triple(
            "필요할 때만 방",
            "\"새 방 제주 여행\"으로 프로젝트 방을 열고\n\"기본 방으로\"로 돌아옵니다.\n방 정리는 휴대폰 이음에서 합니다.",
            "",
        ),
        Triple(
            "",
            "궁금한 것을 바라보고 앞으로 쓸기.\n한 장 찍은 뒤 \"이거 뭐야?\"처럼 물으세요.\nClaude 의 사진 부탁도 렌즈에 뜹니다.",
            "톡 · 시작하기",
        ),
    )

    // 사용법 — (제목, 본문) 쌍.
    val GUIDE: List<kotlin.Pair<String, String>> = listOf(
        "" to "",
        "" to "앱을 열면 띵 소리와 함께 듣습니다. 말이 멈추면 저절로 보내고, 다 말했으면 톡 해도 됩니다. 답은 렌즈에 뜨면서 소리로 읽어 줍니다. 다 읽은 뒤에도 잠깐 더 들으니 이어서 물으면 됩니다.\n\n\"새 방 제주 여행\", \"여행 방으로\", \"기억해 둬 …\"처럼 말로 방을 다룹니다.",
        "" to "궁금한 것을 바라보고 앞으로 쓸면 한 장 찍습니다. 이어서 \"이거 뭐야?\", \"영어로 읽어 줘\", \"얼마쯤 해?\"처럼 물으세요. 말이 없으면 \"이게 뭐야\"로 묻습니다.",
        "영상으로 묻기" to "메뉴 › 영상으로 묻기. 8초 동안 1초마다 한 장씩 찍으면서 그동안 하는 말도 듣습니다. 보여 주면서 \"지금 뭐 하는 거야?\", \"이거 어떻게 조립해?\"처럼 물으세요. 톡 하면 일찍 끝내고 묻습니다. 말이 없으면 무슨 장면인지 알려 줍니다.",
        "" to "메뉴 › 들은 것 묻기. 안경 마이크로 최대 15초 동안 주변 소리(틀어 둔 영상, 안내 방송, 옆 사람 말)를 듣고 받아 적습니다. 톡 하면 일찍 끝냅니다. 그다음 \"방금 뭐라고 했어?\", \"이 노래 뭐야?\"처럼 물으세요.\n\n가사 없는 음악은 곡을 알아내기 어렵습니다. 휴대폰 소리 자막이 켜져 있으면 그 자막도 함께 봅니다.",
        "" to "",
        "휴대폰 소리 자막" to "",
        "마이크 맞추기" to "말해도 빈 글로 받아 적히면 메뉴 › 설정 › 마이크 맞추기. \"하나, 둘, 셋…\" 천천히 세는 동안 여덟 가지 방법을 들어 보고 가장 또렷한 것을 골라 둡니다. 결과 화면에서 길게 누르면 처음 값으로 돌아갑니다.",
        "문제가 생기면" to "",
    )

    /**
     * 서버에 보내는 1회 요청 바디. 과거 대화는 보내지 않는다. 영상 프레임은 앞에서 CLIP_MAX장까지.
     */
    fun ask(id: String, user: String, text: String, image: String? = null,
            now: String = "", frames: List<String> = emptyList()): String {
        val message = mutableListOf<Any>(
            mapOf("role" to "user", "type" to "text", "text" to text, "image_url" to null))
        if (image != null) message.add(
            mapOf("role" to "user", "type" to "image", "text" to "", "image_url" to image))
        frames.take(CLIP_MAX).forEach { data ->
            message.add(mapOf("role" to "user", "type" to "image", "text" to "", "image_url" to data))
        }
        return Json.write(mapOf(
            "message_id" to id, "agent_id" to "glim-apk", "user_id" to user,
            "message" to message,
            "metadata" to mapOf("language" to "", "current_time" to now),
        ))
    }

    /** 스트림의 한 줄 "data:{json}" 에서 앱이 쓸 것만 뽑은 것. */
    data class Bit(val text: String = "", val photo: Boolean = false, val done: Boolean = false,
                   val room: String = "")

    fun line(raw: String): Bit {
        val s = raw.trim()
        if (!s.startsWith("data:")) return Bit()
        val o = Json.obj(s.substring(5).trim()) ?: return Bit()
        val type = Json.str(o, "type")
        val photo = type == "tool_call" && Json.str(o, "tool_call.command") == "take_photo"
        val text = if (type == "answer") Json.str(o, "answer_stream") else ""
        return Bit(text, photo, Json.at(o, "is_finish") == true, Json.str(o, "glim.room"))
    }

    data class Pair(val id: String, val code: String, val poll: String, val minutes: Int)

    /**
     * 짝짓기 시작 응답 판독. code가 형식에 맞지 않으면 null, minutes가 없으면 10.
     */
    fun pairStart(body: String?): Pair? {
        val o = Json.obj(body) ?: return null
        val code = Json.str(o, "code")
        if (!code.matches(Regex("")))
            return null
        val minutes = Json.num(o, "minutes")?.toInt() ?: 10
        return Pair(Json.str(o, ""), code, Json.str(o, "poll"), minutes)
    }

    /**
     * 짝짓기 폴링 판독 — ready → 들어온 key, wait → 빈 문자열(계속 기다림), 그 밖 → null(멈춤).
     * 본문을 읽지 못하면 빈 문자열.
     */
    fun pairPoll(body: String?): String? {
        val o = Json.obj(body) ?: return ""
        return when (Json.str(o, "state")) {
            "ready" -> Json.str(o, "key").takeIf { it.startsWith("") }
            "wait" -> ""
            else -> null
        }
    }

    /** 6자리를 3-3으로 띄운다. 6자리가 아니면 그대로. */
    fun spaced(code: String): String =
        if (code.length == 6) code.substring(0, 3) + " " + code.substring(3) else code

    /**
     * 서버 주소를 다듬어 형태를 검사한다. 통과하면 다듬은 값, 아니면 null.
     */
    fun base(raw: String?): String? {
        val s = (raw ?: "").trim().trimEnd(*charArrayOf())
        return s.takeIf { it.matches(Regex("")) }
    }

    data class Room(val id: String, val title: String, val n: Int, val pinned: Boolean)
    data class Rooms(val list: List<Room>, val current: String)

    /** 방 목록 응답 판독. */
    fun rooms(body: String?): Rooms? {
        val o = Json.obj(body) ?: return null
        // 깨진 항목만 버리고 나머지는 잇는다.
        val list = Json.list(o, "rooms").mapNotNull { r ->
            val id = Json.str(r, "")
            val title = Json.str(r, "title")
            if (id.isEmpty() || title.isEmpty()) null
            else Room(id, title, Json.num(r, "")?.toInt() ?: 0,
                Json.num(r, "pinned")?.toInt() == 1)
        }
        return Rooms(list, Json.str(o, "current"))
    }
    data class Recent(val title: String, val summary: String, val lines: List<Line>)

    /** 방의 최근 대화 응답 판독 — 빈 줄은 버린다. */
    fun recent(body: String?): Recent? {
        val o = Json.obj(body) ?: return null
        val room = Json.str(o, "room.title")
        val lines = Json.list(o, "turns").mapNotNull { t ->
            val text = Json.str(t, "text")
            if (text.isBlank()) null else Line(Json.str(t, "role") == "user", text)
        }
        return Recent(room, Json.str(o, "room.summary"), lines)
    }

    /** 방 바꾸기 요청 문장. */
    fun switchTo(title: String) = title + ""

    /**
     * 백오프 — attempt 0,1 에서만 재시도(대기 1.5s/4s).
     * status 0 이하 = 통신이 끊김, 429/5xx는 잠깐 뒤 다시 붙음. 그 밖은 재시도하지 않는다.
     */
    fun retryAfter(attempt: Int, status: Int, got: Boolean): Long? {
        if (got || attempt >= 2) return null
        val transient = status <= 0 || status == 429 || status in 500..599
        return if (transient) longArrayOf(1500, 4000)[attempt] else null
    }

    /** 실패 상태 코드를 사람 말로 풀어 쓴다. */
    fun failSay(status: Int): String = when {
        status <= 0 -> "서버에 닿지 못했습니다. 와이파이나 휴대폰 연결을 확인해 주세요"
        status == 429 -> "잠시 너무 많이 물었습니다. 조금 뒤에 다시 해 주세요"
        status in 500..599 -> "서버가 잠시 답하지 못했습니다"
        status == 400 -> "말을 알아듣지 못했습니다"
        else -> "답을 받지 못했습니다 ($status)"
    }

    /** 짝짓기 링크 — 코드를 손으로 치는 대신 여는 주소. */
    fun pairLink(base: String, code: String) = base + "/#pair=" + code

    /**
     * 붙잡은 예외들의 (이름, 메시지) 사슬에서 원인을 한국어로 풀어 쓴다.
     */
    fun netWhy(chain: List<kotlin.Pair<String, String>>): String {
        val names = chain.joinToString(" ", transform = TalkNetWhyNames)
        val msgs = chain.joinToString(" ", transform = TalkNetWhyMsgs).lowercase()
        return when {
            names.contains("UnknownHost") -> "주소를 찾지 못함 · 인터넷이 끊겼거나 DNS가 막힘"
            names.contains("CertPathValidator") || names.contains("Certificate") ->
                "보안 인증서 확인 실패 · 안경 날짜·시간이 틀렸을 수 있음"
            msgs.contains("not yet valid") || msgs.contains("expired") ->
                "보안 인증서 확인 실패 · 안경 날짜·시간이 틀렸을 수 있음"
            names.contains("SSL") || msgs.contains("ssl") || msgs.contains("handshake") ->
                "보안 연결 실패 · 안경 날짜·시간이나 네트워크를 확인"
            names.contains("SocketTimeout") || msgs.contains("timed out") || msgs.contains("timeout") ->
                "응답 시간 초과 · 연결이 막혔거나 아주 느림"
            names.contains("Cleartext") || msgs.contains("cleartext") ->
                "암호화되지 않은 연결이 막힘"
            names.contains("ConnectException") || names.contains("NoRouteToHost") ||
                msgs.contains("enetunreach") || msgs.contains("network is unreachable") ->
                "연결할 수 없음 · 인터넷에 이어져 있지 않음"
            names.contains("SecurityException") || msgs.contains("permission") ->
                "앱의 인터넷 사용이 막혀 있음"
            chain.isEmpty() -> "알 수 없는 오류"
            else -> {
                // 어디에도 걸리지 않은 예외는 이름+메시지를 그대로 줄여 보여 준다.
                val (name, msg) = chain.first()
                name.take(30) + msg.takeIf { it.isNotBlank() }?.let { "" + it.take(30) }.orEmpty()
            }
        }
    }

    /** 받아 적기 응답에서 받아 적은 글. 없으면 null. */
    fun heard(body: String?): String? = Json.obj(body)?.let { Json.at(it, "text") as? String }

    /** 받아 적기 실패 문구 — 응답의 error가 있으면 그것, 없으면 상태로 풀어 쓴다. */
    fun hearFail(status: Int, body: String?): String =
        Json.str(Json.obj(body), "error").ifEmpty {
            if (status <= 0) "받아 적기 서버에 닿지 못했습니다" else "받아 적지 못했습니다 ($status)"
        }

    /**
     * 'Glim' 시작하기 시각 유효성 — 연도만 본다.
     */
    fun clockOk(year: Int): Boolean = year >= 2026

    /** 긴 변을 side 근처까지 줄이는 2^k 축소 배수. */
    fun sample(w: Int, h: Int, side: Int = PHOTO_SIDE): Int {
        var s = 1
        while (maxOf(w, h) / (s * 2) >= side) s *= 2
        return s
    }

    /**
     * 문장 단위로 나눈다 — 문장부호(.!?。…) 뒤에 공백·개행이 오거나 개행이 나오면 끊되,
     * min보다 짧은 조각은 끊지 않고 이어 붙인다.
     */
    fun sentences(text: String, min: Int = 12): List<String> {
        val out = mutableListOf<String>()
        val sb = StringBuilder()
        for (i in text.indices) {
            val c = text[i]
            sb.append(c)
            if (c != '\n') {
                if (c != '.' && c != '!' && c != '?' && c != '\u3002' && c != '\u2026') continue
                if (i + 1 < text.length && text[i + 1] != ' ' && text[i + 1] != '\n') continue
            }
            if (sb.trim().length >= min) {
                out.add(sb.toString().trim())
                sb.setLength(0)
            }
        }
        val rest = sb.toString().trim()
        if (rest.isNotEmpty()) {
            if (rest.length < min && out.isNotEmpty()) out[out.size - 1] = out.last() + " " + rest
            else out.add(rest)
        }
        return out.filter { it.isNotEmpty() }
    }

    /**
     * sentences()의 끝 위치판 — 같은 규칙으로 끊을 자리를 찾는다.
     */
    fun sentenceEnd(text: String, from: Int, min: Int = 12): Int {
        var end = from
        var i = from
        while (i < text.length) {
            val c = text[i]
            val punct = c == '.' || c == '!' || c == '?' ||
                c == '\u3002' || c == '\u2026'
            if ((c == '\n' || punct) && i + 1 < text.length &&
                (c == '\n' || text[i + 1] == ' ' || text[i + 1] == '\n')) {
                if (i + 1 - end >= min) end = i + 1
            }
            i++
        }
        return end
    }

    data class Note(val kind: String, val text: String, val at: Long)

    fun notesJson(list: List<Note>, app: String): String =
        """{"items":[""" + list.joinToString(",", transform = TalkNotesJson(app)) + "]}"

    /** 노트 응답 → Note들. kind 비면 error, text 빈 줄은 버린다. */
    fun notesRead(body: String?): List<Note> =
        Json.list(Json.obj(body), "items").mapNotNull { r ->
            val t = Json.str(r, "text")
            if (t.isEmpty()) null else Note(Json.str(r, "kind").ifEmpty { "error" }, t, Json.num(r, "")?.toLong() ?: 0)
        }

    fun notesAdd(list: List<Note>, n: Note): List<Note> = run {
        // 같은 노트가 연이어 들어오면 더하지 않는다. 최근 10개만 둔다.
        val last = list.lastOrNull()
        if (last != null && last.text == n.text && last.kind == n.kind) list
        else (list + n).takeLast(10)
    }

    /** 본문에서 latest만 건진다. 없으면 빈 문자열. */
    fun latestOf(body: String?): String = Json.str(Json.obj(body), "latest")

    /** a가 기준 버전 b보다 새것인가 — 숫자 세 토막까지 비교. */
    fun newer(a: String, b: String): Boolean {
        val pa = a.split('.').map { it.toIntOrNull() ?: 0 }
        val pb = b.split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
        if (a.isBlank()) return false
        for (i in 0 until 3) {
            val x = pa.getOrNull(i) ?: 0; val y = pb.getOrNull(i) ?: 0
            if (x != y) return x > y
        }
        return false
    }

    /**
     * 아직 알리지 않은 상자 중 첫 것의 알림 (제목, 본문). 없으면 null.
     * 더 남은 상자가 있으면 본문 끝에 그 수를 붙인다.
     */
    fun waitNotice(items: List<Box>, seen: Set<String>): kotlin.Pair<String, String>? {
        val fresh = items.filter { it.id !in seen }
        val b = fresh.firstOrNull() ?: return null
        val from = fromName(b)
        val title = when (b.kind) {
            "photo" -> "" + from + ""
            "video" -> "" + from + ""
            else -> "" + from + ""
        }
        val what = (if (b.kind == "note") b.text else b.why).take(120)
        return kotlin.Pair(title, what + if (fresh.size > 1) "" + (fresh.size - 1) + "" else "")
    }

    /** 읽어 주기 요청 본문. */
    fun sayBody(text: String): String = Json.write(mapOf("text" to text))

    /**
     * 점검 결과 줄들 — 서버·열쇠, 모델, 받아 적기, 읽어 주기, 버전, 마이크·카메라 권한.
     * glasses면 받아 적기를 안경에서 한다. ver는 첫 공백 앞까지만 버전으로 본다.
     * voice에 따라 읽어 주기 줄이 달라진다.
     */
    fun checkLines(status: Int, body: String?, mic: Boolean, cam: Boolean,
                   glasses: Boolean, ver: String, voice: String = ""): List<String> {
        val o = Json.obj(body)
        val out = mutableListOf<String>()
        when {
            status <= 0 -> out.add("✗ 서버에 닿지 못함 · 와이파이·휴대폰 연결 확인")
            status == 401 -> { out.add(""); out.add("✗ 안경 열쇠가 끊김 · 메뉴 › 다시 짝짓기") }
            status == 200 && o != null -> {
                val label = Json.str(o, "label")
                out.add("✓ 서버 · 열쇠" + if (label.isNotEmpty()) " ($label)" else "")
                val model = Json.at(o, "model") as? Map<*, *>
                val set = model?.get("set") == true
                val ok = model?.get("")
                out.add(when {
                    !set -> "✗ 모델 없음 · 휴대폰 설정 › 모델에서 넣기"
                    ok == false -> "" + ((model?.get("error") as? String) ?: "").take(40)
                    ok == true -> "" + ((model?.get("name") as? String) ?: "") + "" +
                        ((model?.get("") as? Number)?.toLong() ?: 0L) / 100 / 10.0 + ""
                    else -> "" + ((model?.get("name") as? String) ?: "")
                })
                val hearGot = Json.at(o, "hear") == true
                out.add(when {
                    glasses -> "✓ 받아 적기 (안경)"
                    hearGot -> "✓ 받아 적기 (서버)"
                    else -> ""
                })
                val sayGot = Json.at(o, "say") == true
                when (voice) {
                    "" -> {}
                    "" -> out.add("✓ 읽어 주기 (안경 목소리)")
                    "", "" -> out.add(if (sayGot) "✓ 읽어 주기 (서버 목소리)" else "")
                    else -> out.add("· 읽어 주기 확인 전")
                }
                val latest = Json.str(o, "latest")
                val appVer = ver.substringBefore(' ') // 공백 뒤를 떼고 버전만
                out.add(if (latest.isNotEmpty() && newer(latest, appVer)) "" + appVer + "" + latest + "" else "" + appVer + "")
            }
            else -> out.add("✗ 서버가 이상한 답 ($status)")
        }
        out.add(if (mic) "" else "✗ 마이크 권한 없음")
        out.add(if (cam) "" else "")
        return out
    }

    data class Box(
        val id: String,
        val kind: String, // photo | note | video
        val why: String,
        val text: String,
        val from: String,
        val seconds: Int = 0,
    )

    /** 상자 목록 응답 → Box들. kind 모르는 줄·빈 id 줄은 버린다. seconds는 3..15초, 없으면 8. */
    fun inbox(body: String?): List<Box>? {
        val o = Json.obj(body) ?: return null
        // items 자리가 배열이 아니면 null — 빈 목록과 구분한다.
        if (Json.at(o, "items") !is List<*>) return null
        return Json.list(o, "items").mapNotNull { r ->
            val id = Json.str(r, "")
            val kind = Json.str(r, "kind")
            if (id.isEmpty() || kind !in setOf("photo", "note", "video")) null
            else Box(
                id,
                kind,
                Json.str(r, "why"),
                Json.str(r, "text"),
                Json.str(r, "from"),
                (Json.num(r, "seconds")?.toInt() ?: 8).coerceIn(3, 15),
            )
        }
    }

    fun fromName(b: Box): String = b.from.ifBlank { "" }

    /** 영상 묻기 — n장의 사진이 이어진 장면임을 알리고 물음을 붙인다. 물음이 비면 CLIP_DEFAULT. */
    fun clipAsk(n: Int, said: String): String {
        val ask = said.trim()
        return "[안경 카메라로 ${n}초 동안 1초마다 찍은 사진 ${n}장입니다. 순서대로 이어진 장면으로 보세요.]\n" +
            (ask.ifEmpty { CLIP_DEFAULT })
    }

    /**
     * 들은 것 묻기 — 받아 적은 글(과 같은 때 휴대폰 자막 최근 6줄)을 물음과 묶는다.
     * 물음이 비면 EAR_DEFAULT.
     */
    fun earAsk(secs: Int, heard: String, live: List<String>, q: String): String {
        val sb = StringBuilder()
        sb.append("[방금 안경 마이크로 ${secs}초 동안 들은 소리를 받아 적은 글]\n")
        sb.append(heard.trim().ifEmpty { "(말소리를 알아듣지 못함 — 음악만 있었거나 소리가 작았을 수 있음)" })
        if (live.isNotEmpty()) {
            sb.append("\n[같은 때 휴대폰에서 난 소리의 자막]\n")
                .append(live.takeLast(6).joinToString("\n"))
        }
        sb.append("").append(q.trim().ifEmpty { EAR_DEFAULT })
        return sb.toString()
    }

    data class Line(val me: Boolean, val text: String)

    /**
     * 스트림 줄을 쌓아 답을 조립한다 — 글, 사진 요청, 방, 마침 표시를 함께 챙긴다.
     * feed는 글이 나왔으면 true.
     */
    class Reply {
        val text = StringBuilder()
        var room = ""
        var photo = false
        var done = false
        fun feed(raw: String): Boolean {
            val b = Talk.line(raw)
            if (b.text.isNotEmpty()) text.append(b.text)
            if (b.photo) photo = true
            if (b.room.isNotEmpty()) room = b.room
            if (b.done) done = true
            return b.text.isNotEmpty()
        }
    }

    fun videoBody(frames: List<String>, said: String, every: Double): String {
        val arr = frames.joinToString(",", transform = TalkVideoBody)
        return "{\"frames\":[" + arr + "],\"said\":" + Json.quote(said) + ",\"every\":" + every + "}"
    }
}

/**
 * Builds a request body: an empty dev gives {}, and any other dev gives an object with dev quoted.
 */
fun Talk.devBody(dev: String): String = if (dev.isEmpty()) "{}" else "{\"dev\":${Json.quote(dev)}}"
