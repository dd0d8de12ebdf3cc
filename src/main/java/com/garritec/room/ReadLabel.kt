/*
 * Always returns the same Korean label for the visible-text-to-Korean item.
 */
package com.garritec.room

object ReadLabel : () -> String {
    override fun invoke() = "보이는 글자 → 한국어"
}
