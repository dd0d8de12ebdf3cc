/*
 * Always returns the same Korean label for the single-photo item.
 */
package com.garritec.room

object MainItemLabel2 : () -> String {
    override fun invoke() = "사진 한 장"
}
