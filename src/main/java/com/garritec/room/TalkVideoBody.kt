/*
 * Wraps a string in double quotes as given and adds no escaping.
 */
package com.garritec.room

object TalkVideoBody : (String) -> CharSequence {
    override fun invoke(frame: String): CharSequence = "\"$frame\""
}
