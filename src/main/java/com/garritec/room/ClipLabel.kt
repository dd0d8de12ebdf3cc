/*
 * Always returns the same Korean label for the eight-second recording item.
 */
package com.garritec.room

object ClipLabel : () -> String {
    override fun invoke() = "8초 찍으며 묻기"
}
