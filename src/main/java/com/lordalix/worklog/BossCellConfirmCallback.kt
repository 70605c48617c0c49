/*
 * Runs its work on the UI thread through runOnUiThread; optInt reads a missing code as 0, so a
 * reply without one counts as success.
 */
package com.lordalix.worklog

import org.json.JSONObject

// 确认结果回调：成功则提示并刷新本月老板主页，失败则提示服务端消息
internal class BossCellConfirmCallback(
    private val activity: MainActivity,
    private val monthStr: String
) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        activity.runOnUiThread {
            if (r.optInt("code") == 0) { activity.toast("已确认"); activity.bossHome(monthStr) } else activity.toast(r.optString("msg"))
        }
    }
}
