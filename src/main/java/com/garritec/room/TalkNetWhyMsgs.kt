/*
 * Returns the second element of a pair as a CharSequence, as joinToString expects.
 */
package com.garritec.room

object TalkNetWhyMsgs : (Pair<String, String>) -> CharSequence {
    override fun invoke(pair: Pair<String, String>): CharSequence = pair.second
}
