/*
 * Singleton zero-argument action, so one shared instance serves wherever an empty callback is
 * needed.
 */
package com.garritec.room


// An action that does nothing.
internal object Noop : () -> Unit {
    override fun invoke() {}
}
