package com.garritec.room

import kotlin.jvm.internal.Lambda

// Default after-toggle action: nothing.
internal object SettingsToggleNoop : Lambda<Unit>(1), (Boolean) -> Unit { override fun invoke(on: Boolean) {} }
