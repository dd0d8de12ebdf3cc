package com.garritec.kit

/**
 * 작은 JSON 읽기·쓰기. 객체는 Map, 배열은 List, 수는 Number(정수면 Long, 아니면 Double),
 * true/false는 Boolean, null은 null로 읽는다.
 */
object Json {

    /** 객체 하나를 읽는다. 객체가 아니거나 깨졌으면 null. */
    fun obj(s: String?): Map<String, Any?>? {
        if (s == null) return null
        return try {
            val r = Reader(s)
            val v = r.value()
            r.space()
            @Suppress("UNCHECKED_CAST")
            if (r.i == s.length) v as? Map<String, Any?> else null
        } catch (e: RuntimeException) { null }
    }

    /** 점으로 이은 경로("a.b")의 값. 없으면 null. */
    fun at(o: Any?, path: String): Any? {
        var cur = o
        for (k in path.split('.')) cur = (cur as? Map<*, *>)?.get(k) ?: return null
        return cur
    }

    fun str(o: Any?, path: String): String = at(o, path) as? String ?: ""

    fun num(o: Any?, path: String): Number? = at(o, path) as? Number

    /** 경로의 배열에서 객체만 골라 낸다. */
    @Suppress("UNCHECKED_CAST")
    fun list(o: Any?, path: String): List<Map<String, Any?>> =
        (at(o, path) as? List<*>)?.filterIsInstance<Map<*, *>>()?.map { it as Map<String, Any?> } ?: emptyList()

    fun write(v: Any?): String = StringBuilder().also { put(it, v) }.toString()

    fun quote(s: String): String = StringBuilder().also { q(it, s) }.toString()

    private fun put(sb: StringBuilder, v: Any?) {
        when (v) {
            null -> sb.append("null")
            is String -> q(sb, v)
            is Boolean, is Int, is Long, is Short, is Byte -> sb.append(v)
            is Number -> { val d = v.toDouble(); if (d.isFinite()) sb.append(v) else sb.append("null") }
            is Map<*, *> -> {
                sb.append('{')
                var first = true
                for ((k, x) in v) {
                    if (!first) sb.append(',')
                    first = false
                    q(sb, k.toString()); sb.append(':'); put(sb, x)
                }
                sb.append('}')
            }
            is Iterable<*> -> {
                sb.append('[')
                v.forEachIndexed { i, x -> if (i > 0) sb.append(','); put(sb, x) }
                sb.append(']')
            }
            is Array<*> -> put(sb, v.asList())
            else -> q(sb, v.toString())
        }
    }

    private fun q(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) when (c) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            else -> if (c < ' ') sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
        }
        sb.append('"')
    }

    private class Reader(val s: String) {
        var i = 0

        fun space() { while (i < s.length && s[i] <= ' ') i++ }

        fun value(): Any? {
            space()
            if (i >= s.length) throw IllegalArgumentException("end")
            return when (s[i]) {
                '{' -> {
                    i++
                    val m = LinkedHashMap<String, Any?>()
                    space()
                    if (s[i] == '}') { i++; return m }
                    while (true) {
                        space()
                        if (s[i] != '"') throw IllegalArgumentException("key")
                        val k = string()
                        space(); if (s[i++] != ':') throw IllegalArgumentException(":")
                        m[k] = value()
                        space()
                        when (s[i++]) { ',' -> continue; '}' -> return m; else -> throw IllegalArgumentException("}") }
                    }
                    @Suppress("UNREACHABLE_CODE") m
                }
                '[' -> {
                    i++
                    val l = ArrayList<Any?>()
                    space()
                    if (s[i] == ']') { i++; return l }
                    while (true) {
                        l.add(value())
                        space()
                        when (s[i++]) { ',' -> continue; ']' -> return l; else -> throw IllegalArgumentException("]") }
                    }
                    @Suppress("UNREACHABLE_CODE") l
                }
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        fun word(w: String, v: Any?): Any? {
            if (!s.startsWith(w, i)) throw IllegalArgumentException(w)
            i += w.length
            return v
        }

        fun number(): Number {
            val from = i
            while (i < s.length && s[i] in "+-0123456789.eE") i++
            val t = s.substring(from, i)
            if (t.isEmpty()) throw IllegalArgumentException("value")
            return if (t.any { it == '.' || it == 'e' || it == 'E' }) t.toDouble() else t.toLongOrNull() ?: t.toDouble()
        }

        fun string(): String {
            i++
            val sb = StringBuilder()
            while (true) {
                val c = s[i++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> when (val e = s[i++]) {
                        'n' -> sb.append('\n'); 't' -> sb.append('\t'); 'r' -> sb.append('\r')
                        'b' -> sb.append('\b'); 'f' -> sb.append('\u000c')
                        'u' -> { sb.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                        else -> sb.append(e)
                    }
                    else -> sb.append(c)
                }
            }
        }
    }
}
