/*
 * When invoked, opens ExposeActivity through its start helper.
 */
package com.lordalix.worklog

class PersonalOpenExposeAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        ExposeActivity.start(activity)
    }
}
