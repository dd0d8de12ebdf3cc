/*
 * Always returns the same Korean label for connection, microphone and gestures.
 */
package com.garritec.room

object CheckLabel : () -> String {
    override fun invoke() = "연결·마이크·손짓"
}
