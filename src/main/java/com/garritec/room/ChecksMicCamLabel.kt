/*
 * Constant label for the microphone, speaker and camera check group.
 */
package com.garritec.room

internal object ChecksMicCamLabel : () -> String {
    override fun invoke() = "마이크·스피커·카메라"
}
