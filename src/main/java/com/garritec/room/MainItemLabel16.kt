/*
 * Always returns the same Korean label text for the how-to-use item.
 */
package com.garritec.room

object MainItemLabel16 : () -> String {
    override fun invoke() = "쓰는 법"
}
