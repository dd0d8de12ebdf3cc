/*
 * Turns a Boolean callback into a no-argument one that always passes false.
 */
package com.garritec.room

class SpeakTestTimeout(
    private val next: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        next(false)
    }
}
