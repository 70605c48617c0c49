/*
 * When invoked, switches the main activity to its settings screen.
 */
package com.lordalix.worklog

class PersonalOpenSettingsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.settingsScreen()
    }
}
