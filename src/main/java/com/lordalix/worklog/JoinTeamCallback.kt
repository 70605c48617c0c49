/*
 * Handles the response to joining a team. The team from the reply (team_id and its names) becomes
 * the active team and is also written to prefs.
 */
package com.lordalix.worklog

import org.json.JSONObject

/** postA 回调：解析 teamId 后进 attendanceScreen，403 时转去实名认证。 */
class JoinTeamCallback(private val activity: MainActivity) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        activity.runOnUiThread {
            if (r.optInt("code") == 0) {
                // If the data object or team_id is missing, the result is 0, which is the same
                // value the other callbacks use to clear the active team.
                activity.teamId = r.optJSONObject("data")?.optInt("team_id") ?: 0
                r.optJSONObject("data")?.let { activity.siteName = it.optString("site_name"); activity.teamName = it.optString("team_name") }
                activity.prefs.edit().putInt("team_id", activity.teamId).putString("site_name", activity.siteName).putString("team_name", activity.teamName).apply()
                activity.toast("已加入班组，名单里就有你了")
                activity.attendanceScreen()
            } else if (r.optInt("code") == 403) {
                activity.toast("先完成实名认证并通过审核，再回来加入班组")
                activity.verifyScreen()
            } else
                activity.toast(r.optString("msg"))
        }
    }
}
