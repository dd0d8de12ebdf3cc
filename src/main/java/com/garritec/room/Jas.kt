/*
 * Pure, Android-free helpers for the JASYNQ device contract. code() normalizes a pairing code, and
 * exchangeBody() carries it with a name and a public key. message() builds the text whose
 * signature goes into sessionBody() along with the same deviceId, ts and nonce. deviceId(),
 * token() and summary() parse responses and return null when the shape is wrong. line() and
 * unreadLine() render a Summary for display, while why() and gone() classify failures from the
 * HTTP status and the JSON error field.
 */
package com.garritec.room

import com.garritec.kit.Json

/**
 * 마당 자스닥의 계약을 옮겨 적은 것 — 순수 함수만, 안드로이드를 모른다.
 */
object Jas {

    /** 글자·숫자만 남겨 10자여야 하고, 애매한 글자(0, 1, O, I, L, U)가 없어야 맞다. */
    fun code(input: String?): String? {
        // A null input becomes empty, and hyphens and spaces are dropped before the length check.
        val s = (input ?: "").uppercase().filter { it.isLetterOrDigit() }
        if (s.length != 10) return null
        if (s.any { it in "01OILU" }) return null
        // A hyphen goes back in after five characters, e.g. "abcd-efgh-jk" becomes "ABCDE-FGHJK".
        return s.take(5) + "-" + s.drop(5)
    }

    fun exchangeBody(code: String, name: String, spki: String): String =
        Json.write(mapOf("code" to code, "name" to name, "publicKey" to spki))

    /**
     * Newline-joined prefix, device id, timestamp and nonce; the order and separators fix the
     * exact bytes that get signed.
     */
    fun message(deviceId: String, ts: Long, nonce: String): String =
        "jasynq-device-session\n$deviceId\n$ts\n$nonce"

    fun sessionBody(deviceId: String, ts: Long, nonce: String, signature: String): String =
        Json.write(mapOf(
            "deviceId" to deviceId, "ts" to ts, "nonce" to nonce, "signature" to signature))

    /** deviceId가 UUID 모양이 아니면 null. */
    fun deviceId(body: String?): String? = Json.obj(body)?.let { o ->
        Json.str(o, "deviceId").takeIf { it.matches(Regex("[0-9a-f-]{36}")) }
    }

    /** jqd_ 로 시작하는 토큰만 받는다. */
    fun token(body: String?): String? = Json.obj(body)?.let { o ->
        Json.str(o, "token").takeIf { it.startsWith("jqd_") }
    }

    /**
     * urgent is true only when the JSON value is boolean true, not a string or number.
     */
    data class Item(val kind: String, val title: String, val summary: String, val urgent: Boolean)
    data class Summary(val items: List<Item>, val unread: List<String>)

    /** items 목록이 없으면 null. 제목이 빈 항목은 버린다. */
    fun summary(body: String?): Summary? {
        val o = Json.obj(body) ?: return null
        /*
         * The raw value is checked so that a missing or non-list items gives null, while an empty
         * list still yields a Summary with no items.
         */
        if (Json.at(o, "items") !is List<*>) return null
        val items = Json.list(o, "items").mapNotNull { m ->
            val title = Json.str(m, "title")
            if (title.isEmpty()) null
            else Item(Json.str(m, "kind"), title, Json.str(m, "summary"),
                Json.at(m, "urgent") == true)
        }
        /*
         * Non-string entries in unread are skipped, and a missing or non-list unread becomes an
         * empty list.
         */
        val unread = (Json.at(o, "unread") as? List<*>)?.filterIsInstance<String>() ?: emptyList()
        return Summary(items, unread)
    }

    /**
     * Unknown kinds, including an empty one, fall back to the notice label.
     */
    fun kindName(kind: String): String = when (kind) {
        "approval" -> "승인"
        "decision" -> "정할 것"
        "prepared" -> "준비됨"
        "schedule" -> "일정"
        "project" -> "프로젝트"
        else -> "알림"
    }

    /**
     * Unknown section keys are shown as they are.
     */
    private fun sectionName(s: String) = when (s) {
        "approvals" -> "승인센터"
        "projects" -> "프로젝트"
        "notices" -> "알림"
        else -> s
    }

    /** 한 줄. 종류별로 셈을 낸다 — 승인, 정할 것, 나머지는 알림. */
    fun line(s: Summary): String {
        // Only approval and decision keep their own bucket; every other kind, including an empty
        // one, counts under other.
        val g = s.items.groupingBy { if (it.kind == "approval" || it.kind == "decision") it.kind else "other" }
            .eachCount()
        // The order is always approval, decision, other, whatever the item order; eachCount has
        // keys only for buckets that occurred, so empty buckets are left out.
        val parts = buildList {
            g["approval"]?.let { add("승인 $it") }
            g["decision"]?.let { add("정할 것 $it") }
            g["other"]?.let { add("알림 $it") }
        }
        val head = if (parts.isEmpty()) "기다리는 것 없음" else parts.joinToString(" · ")
        // For two approvals, one schedule and unread [projects], the result is "승인 2 · 알림 1 · 못 읽음
        // 1".
        return if (s.unread.isEmpty()) head
        else head + " · 못 읽음 ${s.unread.size}"
    }

    /**
     * For example, [approvals, x] gives "읽지 못한 구역: 승인센터, x".
     */
    fun unreadLine(s: Summary): String =
        if (s.unread.isEmpty()) ""
        else "읽지 못한 구역: " + s.unread.joinToString(", ") { sectionName(it) }

    /**
     * 실패를 사람 말로 번역한다. JSON 대신 HTML(로그인 화면)이 오거나 302, 또는 에러 없는 403이면
     * Access 예외가 필요하다고 알린다.
     */
    fun why(status: Int, body: String?): String {
        // A body that is not a JSON object, or has no error field, leaves error empty.
        val error = Json.obj(body)?.let { Json.str(it, "error") }.orEmpty()
        val html = (body ?: "").trimStart().startsWith("<")
        // Branches are tried top to bottom. A non-positive status wins over any body, and an HTML
        // body or a 302 is reported as a login page before any error code is looked at.
        return when {
            // A zero or negative status is treated as no response at all.
            status <= 0 -> "JASYNQ 에 닿지 못했습니다"
            html || status == 302 || (status == 403 && error.isEmpty()) ->
                "JASYNQ 가 로그인 화면을 줍니다 · Access 에서 기기 경로 두 곳의 예외가 필요합니다"
            error == "PAIRING_CODE_INVALID" ->
                "연결 코드가 맞지 않거나 시간이 지났습니다 · JASYNQ 에서 새로 만들어 주세요"
            error == "DEVICE_LIMIT" ->
                "JASYNQ 에 등록할 수 있는 기기(다섯 대)가 다 찼습니다 · 안 쓰는 기기를 철회해 주세요"
            error == "DEVICE_KEY_REUSED" -> "이미 등록된 키입니다 · 다시 이어 주세요"
            error == "DEVICE_SESSION_REQUIRED" -> "JASYNQ 세션이 끝났습니다 · 다시 받는 중"
            error == "DEVICE_NOT_REGISTERED" || error == "DEVICE_NOT_FOUND" ->
                "JASYNQ 에서 이 안경이 철회되었습니다 · 다시 이어 주세요"
            error == "DEVICE_SIGNATURE_STALE" -> "안경 시각이 맞지 않습니다 · 날짜·시간을 맞춰 주세요"
            error == "DEVICE_SIGNATURE_INVALID" || error == "DEVICE_SIGNATURE_REPLAYED" ->
                "서명이 받아들여지지 않았습니다 · 다시 이어 주세요"
            // A 429 lands here even with an unrecognized error code, because the earlier branches
            // match only known codes.
            error == "TOO_MANY_ATTEMPTS" || status == 429 -> "잠시 막혔습니다 · 15분쯤 뒤에 다시"
            status == 404 || error == "NOT_FOUND" ->
                "JASYNQ 에 기기 연결이 꺼져 있습니다"
            else -> if (error.isNotEmpty()) "JASYNQ: $error" else "JASYNQ 응답 $status"
        }
    }

    /** 이 기기가 JASYNQ 목록에서 사라졌는지. */
    fun gone(status: Int, body: String?): Boolean {
        // Status is ignored; only these three codes count as gone, so DEVICE_SIGNATURE_STALE and
        // DEVICE_SIGNATURE_REPLAYED do not.
        val error = Json.obj(body)?.let { Json.str(it, "error") }.orEmpty()
        return error == "DEVICE_NOT_REGISTERED" || error == "DEVICE_NOT_FOUND" ||
            error == "DEVICE_SIGNATURE_INVALID"
    }
}
