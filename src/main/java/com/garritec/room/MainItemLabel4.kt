/*
 * Always returns the same Korean label for the eight-second recording item.
 */
package com.garritec.room

object MainItemLabel4 : () -> String {
    override fun invoke() = "8초 찍으며 묻기"
}
