/*
 * Handles a save response on the UI thread. Code 0 shows a saved toast and reloads that month's
 * attendance; any other code shows the server's "msg".
 */
package com.lordalix.worklog

import org.json.JSONObject

internal class AttendanceSaveCellCallback(
    private val activity: MainActivity,
    private val monthStr: String,
) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        activity.runOnUiThread {
            if (r.optInt("code") == 0) {
                activity.toast("已保存")

                activity.attendanceReload(monthStr)
            } else {
                activity.toast(r.optString("msg"))

            }
        }
    }
}
