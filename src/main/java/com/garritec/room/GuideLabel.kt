/*
 * Always returns the same Korean label text for the how-to-use item.
 */
package com.garritec.room

object GuideLabel : () -> String {
    override fun invoke() = "쓰는 법"
}
