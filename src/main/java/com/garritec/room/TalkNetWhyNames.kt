/*
 * Returns the first element of a pair as a CharSequence, as joinToString expects.
 */
package com.garritec.room

object TalkNetWhyNames : (Pair<String, String>) -> CharSequence {
    override fun invoke(pair: Pair<String, String>): CharSequence = pair.first
}
