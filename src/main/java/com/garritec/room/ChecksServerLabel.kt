/*
 * Constant label for the server and model check group.
 */
package com.garritec.room

internal object ChecksServerLabel : () -> String {
    override fun invoke() = "서버·모델"
}
