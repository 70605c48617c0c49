/*
 * Handles a manual-settlement reply on the UI thread: code 0 closes the dialog and reloads the
 * money screen, and any other code toasts the server message.
 */
package com.lordalix.worklog

import android.app.AlertDialog
import org.json.JSONObject

/** 手工结算结果回调：主线程 toast、关窗口、刷新。 */
internal class ManualSettleResultHandler(
    private val activity: MainActivity,
    private val dialog: AlertDialog,
) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        activity.runOnUiThread {
            if (r.optInt("code") == 0) {
                activity.toast("已按手工结算，汇总里生效")
                dialog.dismiss(); activity.moneyScreen()
            } else activity.toast(r.optString("msg"))
        }
    }
}
