/*
 * Handles the response to deleting project tid and then reopens the project screen. If the deleted
 * project was the active team, the active team and the stored team_id are reset to 0.
 */
package com.lordalix.worklog

import org.json.JSONObject

class DeleteProjectCallback(private val activity: MainActivity, private val tid: Int) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        activity.runOnUiThread {
            if (r.optInt("code") == 0) {
                if (tid == activity.teamId) {
                    activity.teamId = 0
                    activity.prefs.edit().putInt("team_id", 0).apply()
                    // A different toast is shown only here, asking the user to create or switch to
                    // another project, since no active project remains.
                    activity.toast("已删除，请再建或切换其它项目")
                } else
                    activity.toast("已删除")
                activity.projectScreen()
            } else
                activity.toast(r.optString("msg"))
        }
    }
}
