/*
 * Handles the response to deleting a user. The server msg is toasted on both branches, and done
 * runs only on code 0, so callers refresh just after a real delete.
 */
package com.lordalix.worklog

import org.json.JSONObject

/** postA 回调：成功后调用 done。 */
class ConfirmDeleteUserCallback(private val activity: MainActivity, private val done: () -> Unit) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        activity.runOnUiThread {
            if (r.optInt("code") == 0) {
                activity.toast(r.optString("msg"))
                done()
            } else
                activity.toast(r.optString("msg"))
        }
    }
}
