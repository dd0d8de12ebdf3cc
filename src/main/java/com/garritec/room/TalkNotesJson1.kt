/*
 * Writes one note as a JSON object with quoted kind, text and app and the raw at; the text is cut
 * to 1500 characters.
 */
package com.garritec.room

import com.garritec.kit.Json

class TalkNotesJson1(
    private val app: String
) : (Talk.Note) -> CharSequence {
    override fun invoke(p1: Talk.Note): CharSequence {
        return "{\"kind\":${Json.quote(p1.kind)},\"text\":${Json.quote(p1.text.take(1500))},\"app\":${Json.quote(app)},\"at\":${p1.at}}"
    }
}
