/*
 * A shared string callback that ignores its argument and does nothing.
 */
package com.garritec.room

object IgnoreFail : (String) -> Unit {
    override fun invoke(err: String) = Unit
}
