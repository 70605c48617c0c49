/*
 * Handles the pay-rule save reply: code 0 toasts and reopens the settings screen, and any other
 * code shows the server message.
 */
package com.lordalix.worklog

import org.json.JSONObject

/** 保存工钱规则结果回调。 */
internal class RuleSaveResultHandler(
    private val activity: MainActivity,
) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        activity.runOnUiThread {
            if (r.optInt("code") == 0) {
                activity.toast("已保存，工钱按小时折算"); activity.settingsScreen()
            } else activity.toast(r.optString("msg"))
        }
    }
}
