/*
 * Handles the rename reply: on success, if the renamed team is the current one, the activity
 * fields and stored prefs take the new site and team names. The project screen then reloads.
 */
package com.lordalix.worklog

import org.json.JSONObject

/** 改名结果回调：当前项目即时刷新沿用新名。 */
internal class RenameProjectResultHandler(
    private val activity: MainActivity,
    private val tid: Int,
    private val ns: String,
    private val nt: String,
) : (JSONObject) -> Unit {
    override fun invoke(r2: JSONObject) {
        activity.runOnUiThread {
            if (r2.optInt("code") == 0) {
                if (tid == activity.teamId) {
                    activity.siteName = ns; activity.teamName = nt
                    activity.prefs.edit().putString("site_name", ns).putString("team_name", nt).apply()
                }
                activity.toast("已改名"); activity.projectScreen()
            } else activity.toast(r2.optString("msg"))
        }
    }
}
