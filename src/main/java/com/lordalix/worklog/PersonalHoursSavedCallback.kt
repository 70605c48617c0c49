/*
 * Reports the result of saving personal hours and reloads the month on success.
 */
package com.lordalix.worklog

import org.json.JSONObject

// 个人工时保存结果
// 回主线程成功则吐司「已记 DD 日 H 小时」并刷新；否则吐出 msg
class PersonalHoursSavedCallback(private val activity: MainActivity, private val dateStr: String, private val hours: Double, private val monthStr: String) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        activity.runOnUiThread {
            // The day is the last two characters of dateStr, and hours prints as a Double, so 8
            // hours shows as 8.0.
            if (r.optInt("code") == 0) { activity.toast("已记 ${dateStr.takeLast(2)} 日 $hours 小时"); activity.workerScreen(monthStr) }
            else activity.toast(r.optString("msg"))
        }
    }
}
