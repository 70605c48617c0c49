/*
 * Redraws the personal month screen on the UI thread once an edit response arrives, ignoring its
 * contents.
 */
package com.lordalix.worklog

import org.json.JSONObject

class PersonalEditDoneCallback(private val activity: MainActivity, private val monthStr: String) : (JSONObject) -> Unit {
    override fun invoke(response: JSONObject) {
        activity.runOnUiThread { activity.personalScreen(monthStr) }
    }
}
