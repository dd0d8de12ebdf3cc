/*
 * Always returns the same Korean label for the listen-and-ask item.
 */
package com.garritec.room

object EarLabel : () -> String {
    override fun invoke() = "주변 소리 듣고 묻기"
}
