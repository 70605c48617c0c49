/*
 * A no-argument function object that opens the admin screen on the given MainActivity.
 */
package com.lordalix.worklog

class AdminScreenOpener(
    private val activity: MainActivity
) : () -> Unit {

    override fun invoke() {
        activity.adminScreen()
    }
}
