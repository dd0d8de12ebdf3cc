/*
 * Singleton zero-argument action, so one shared instance serves wherever an empty callback is
 * needed.
 */
package com.garritec.room

import kotlin.jvm.internal.Lambda

// An action that does nothing.
internal object SettingsNoop : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {}
}
