package com.garritec.room


// Default after-toggle action: nothing.
internal object SettingsToggleNoop : (Boolean) -> Unit { override fun invoke(on: Boolean) {} }
