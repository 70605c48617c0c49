/*
 * Handles the undo-settlement reply: code 0 toasts and reopens the money screen, and any other
 * code shows the server message.
 */
package com.lordalix.worklog

import org.json.JSONObject

/** 撤销结算结果回调。 */
internal class SettleUndoResultHandler(
    private val activity: MainActivity,
) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        activity.runOnUiThread {
            if (r.optInt("code") == 0) {
                activity.toast("已撤销，恢复自动计算"); activity.moneyScreen()
            } else activity.toast(r.optString("msg"))
        }
    }
}
