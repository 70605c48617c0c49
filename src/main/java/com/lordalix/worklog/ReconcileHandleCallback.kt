/*
 * Handles the reconcile reply on the UI thread: a non-zero code toasts the server message, and
 * zero toasts and rebuilds the reconcile screen.
 */
package com.lordalix.worklog

import org.json.JSONObject

/** 对账处理回调：按结果在主线程 toast / 刷新。 */
internal class ReconcileHandleCallback(
    private val activity: MainActivity,
) : (JSONObject) -> Unit {
    override fun invoke(rr: JSONObject) {
        activity.runOnUiThread {
            if (rr.optInt("code") != 0) activity.toast(rr.optString("msg"))
            else {
                activity.toast("已处理"); activity.reconcileScreen()
            }
        }
    }
}
