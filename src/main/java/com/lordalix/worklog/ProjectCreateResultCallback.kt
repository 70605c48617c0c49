/*
 * Handles the reply to creating a site and chains team creation. On success it posts to /team with
 * the new site id and a name, and ProjectCreatedCallback handles that reply. The success branch
 * posts without switching threads; only the failure toasts run on the UI thread.
 */
package com.lordalix.worklog

import org.json.JSONObject

class ProjectCreateResultCallback(
    private val activity: MainActivity,
    private val tn: String,
    private val sn: String
) : (JSONObject) -> Unit {
    override fun invoke(r1: JSONObject) {
        if (r1.optInt("code") == 0) {
            val siteId = r1.optJSONObject("data")?.optInt("id") ?: 0
            // An empty tn falls back to sn as the team name.
            val body = JSONObject().put("site_id", siteId).put("name", if (tn.isEmpty()) sn else tn)
            Api.post("/team", body, ProjectCreatedCallback(activity))
        } else {
            activity.runOnUiThread {
                // Code 403 toasts and then sends the user to verification.
                if (r1.optInt("code") == 403) {
                    activity.toast("请先完成实名认证")
                    activity.verifyScreen()
                } else {
                    activity.toast(r1.optString("msg"))
                }
            }
        }
    }
}
