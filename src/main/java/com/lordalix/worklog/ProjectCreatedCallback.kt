/*
 * Handles the team-creation reply on the UI thread. On code 0 it toasts success and opens the
 * project screen; otherwise it toasts the server message.
 */
package com.lordalix.worklog

import org.json.JSONObject

class ProjectCreatedCallback(private val activity: MainActivity) : (JSONObject) -> Unit {
    override fun invoke(r2: JSONObject) {
        activity.runOnUiThread {
            if (r2.optInt("code") == 0) {
                activity.toast("项目已建好，可把邀请码发给工人")
                activity.projectScreen()
            } else {
                activity.toast(r2.optString("msg"))
            }
        }
    }
}
