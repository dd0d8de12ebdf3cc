/*
 * Formats a byte as two lowercase hex digits; for example, byte -1 gives ff.
 */
package com.garritec.room

internal object DevHashFormat : (Byte) -> CharSequence {
    override fun invoke(b: Byte) = "%02x".format(b)
}
