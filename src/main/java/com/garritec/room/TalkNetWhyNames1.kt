/*
 * Returns the first element of a pair as a CharSequence, as joinToString expects.
 */
package com.garritec.room

object TalkNetWhyNames1 : (Pair<String, String>) -> CharSequence {
    override fun invoke(p1: Pair<String, String>): CharSequence = p1.first
}
