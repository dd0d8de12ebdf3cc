/*
 * Constant label for the option to shoot with the phone camera.
 */
package com.garritec.room

internal object HoldLabel : () -> String {
    override fun invoke() = "휴대폰 카메라로 찍기"
}
