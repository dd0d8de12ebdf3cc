/*
 * Supplies an empty string as a label through a no-argument function.
 */
package com.garritec.room

internal object EmptyPickLabel : () -> String {
    override fun invoke() = ""
}
