/*
 * Binds one token and the activity so that MainActivityStartEar1.tick can run as a no-argument
 * callback.
 */
package com.garritec.room

class MainActivityStartEar1Tick(
    private val mine: Int,
    private val activity: MainActivity,
): ()->Unit{
    override fun invoke(){
        MainActivityStartEar1.tick(mine, activity)
    }
}
