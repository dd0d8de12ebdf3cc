/*
 * Forwards the call to the wrapped next function and does nothing else.
 */
package com.garritec.room

internal class DoneThen(private val next: () -> Unit) : () -> Unit {
    override fun invoke() { next() }
}
