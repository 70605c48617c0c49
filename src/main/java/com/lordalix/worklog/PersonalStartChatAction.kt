/*
 * Opens ChatActivity through its start helper with arguments 0 and an empty string.
 */
package com.lordalix.worklog

class PersonalStartChatAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        ChatActivity.start(activity, 0, "")
    }
}
