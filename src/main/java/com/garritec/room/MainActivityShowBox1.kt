/*
 * A shared string callback that ignores its argument and does nothing.
 */
package com.garritec.room

object MainActivityShowBox1 : (String) -> Unit {
    override fun invoke(p1: String) = Unit
}
