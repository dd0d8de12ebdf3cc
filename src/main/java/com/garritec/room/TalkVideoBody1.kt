/*
 * Wraps a string in double quotes as given and adds no escaping.
 */
package com.garritec.room

object TalkVideoBody1 : (String) -> CharSequence {
    override fun invoke(p1: String): CharSequence = "\"$p1\""
}
