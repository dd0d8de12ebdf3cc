/*
 * Writes one note as a JSON object with quoted kind, text and app and the raw at; the text is cut
 * to 1500 characters.
 */
package com.garritec.room

import com.garritec.kit.Json

class TalkNotesJson(
    private val app: String
) : (Talk.Note) -> CharSequence {
    override fun invoke(note: Talk.Note): CharSequence {
        return "{\"kind\":${Json.quote(note.kind)},\"text\":${Json.quote(note.text.take(1500))},\"app\":${Json.quote(app)},\"at\":${note.at}}"
    }
}
