/*
 * Always returns the same Korean label for the single-photo item.
 */
package com.garritec.room

object PhotoLabel : () -> String {
    override fun invoke() = "사진 한 장"
}
