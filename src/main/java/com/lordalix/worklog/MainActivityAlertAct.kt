/*
 * Handles the reply to settling a reconcile alert: on the UI thread, code 0 toasts and rebuilds
 * the alert screen, and any other code toasts msg.
 */
package com.lordalix.worklog

import org.json.JSONObject

internal class MainActivityAlertAct(val activity: MainActivity) : Function1<JSONObject, Unit> {

    override fun invoke(rr: JSONObject) {
        activity.runOnUiThread {
            if (rr.optInt("code") == 0) {
                activity.toast("已处理")
                activity.alertScreen()
            } else {
                activity.toast(rr.optString("msg"))
            }
        }
    }
}
