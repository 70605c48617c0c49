/*
 * Handles a save response the same way as the plain cell callback, but the success toast names the
 * day and the hours. Code 0 reloads the month; any other code shows "msg".
 */
package com.lordalix.worklog

import org.json.JSONObject

internal class AttendanceSaveCellDetailCallback(
    private val activity: MainActivity,
    private val dateStr: String,
    private val hours: Double,
    private val monthStr: String,
) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        activity.runOnUiThread {
            if (r.optInt("code") == 0) {
                // The day shown is the last two characters of dateStr, so a value ending "-07"
                // shows "07".
                activity.toast("已保存 " + dateStr.takeLast(2) + " 日 " + hours + " 小时")

                activity.attendanceReload(monthStr)
            } else {
                activity.toast(r.optString("msg"))

            }
        }
    }
}
