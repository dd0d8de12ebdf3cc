/*
 * Binds one token and the activity so that EarCountdown.tick can run as a no-argument
 * callback.
 */
package com.garritec.room

class EarTick(
    private val mine: Int,
    private val activity: MainActivity,
): ()->Unit{
    override fun invoke(){
        EarCountdown.tick(mine, activity)
    }
}
