/*
 * A shared no-argument callback that does nothing when it is called.
 */
package com.garritec.room

object MainActivityShowBox2 : () -> Unit {
    override fun invoke() = Unit
}
