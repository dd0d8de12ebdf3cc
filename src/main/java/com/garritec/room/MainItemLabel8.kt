/*
 * Always returns the same Korean label for the visible-text-to-Korean item.
 */
package com.garritec.room

object MainItemLabel8 : () -> String {
    override fun invoke() = "보이는 글자 → 한국어"
}
