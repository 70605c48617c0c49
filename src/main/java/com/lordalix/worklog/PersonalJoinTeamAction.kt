/*
 * Opens the team-join dialog on the main activity when invoked.
 */
package com.lordalix.worklog

class PersonalJoinTeamAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.joinTeamDialog()
    }
}
