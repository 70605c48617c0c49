/*
 * Handles the reply to saving one day's hours on the UI thread. On code 0 it toasts the day and
 * hours and redraws that month's personal screen; otherwise it toasts the server message.
 */
package com.lordalix.worklog

import org.json.JSONObject

class PersonalEditResultCallback(
    private val activity: MainActivity,
    private val dayLabel: Int,
    private val h: Double?,
    private val monthStr: String
) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        activity.runOnUiThread {
            if (r.optInt("code") == 0) {
                activity.toast("已记 ${dayLabel} 日 $h 小时")
                activity.personalScreen(monthStr)
            } else {
                activity.toast(r.optString("msg"))
            }
        }
    }
}
