/*
 * Error callback that passes its message unchanged to camFail on the activity.
 */
package com.garritec.room

import kotlin.jvm.internal.Lambda

// The photo failed → hand the error to camFail.
internal class ShootFail(private val activity: MainActivity) : Lambda<Unit>(1), (String) -> Unit {
    override fun invoke(it: String) = activity.camFail(it)
}
