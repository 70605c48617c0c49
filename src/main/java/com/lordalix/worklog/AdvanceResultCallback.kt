/*
 * Turns the server reply to an advance submission into user feedback on the UI thread. Only a
 * success rebuilds the worker screen for the same month.
 */
package com.lordalix.worklog

import org.json.JSONObject

// 上报借支结果
// 回主线程吐司 + 刷新；成功提示因 personal 不同措辞不同，其它一律吐出 msg
class AdvanceResultCallback(private val activity: MainActivity, private val personal: Boolean, private val amount: Double, private val monthStr: String) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        activity.runOnUiThread {
            if (r.optInt("code") == 0) {
                // toInt truncates, so 150.8 is shown as 150.
                activity.toast(if (personal) "已记借支 ${amount.toInt()} 元（个人账本）" else "已报借支 ${amount.toInt()} 元，等老板确认")
                activity.workerScreen(monthStr)
            } else activity.toast(r.optString("msg"))
        }
    }
}
