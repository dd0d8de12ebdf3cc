/*
 * Always returns the same Korean label for connection, microphone and gestures.
 */
package com.garritec.room

object MainItemLabel19 : () -> String {
    override fun invoke() = "연결·마이크·손짓"
}
