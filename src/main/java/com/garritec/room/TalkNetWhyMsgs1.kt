/*
 * Returns the second element of a pair as a CharSequence, as joinToString expects.
 */
package com.garritec.room

object TalkNetWhyMsgs1 : (Pair<String, String>) -> CharSequence {
    override fun invoke(p1: Pair<String, String>): CharSequence = p1.second
}
