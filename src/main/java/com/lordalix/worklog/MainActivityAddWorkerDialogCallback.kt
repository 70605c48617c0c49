/*
 * Handles the server reply to adding a worker: on the UI thread, code 0 toasts the added name and
 * runs onDone, and any other code toasts the server's msg.
 */
package com.lordalix.worklog

import org.json.JSONObject

internal class MainActivityAddWorkerDialogCallback(val activity: MainActivity, val nm: String, val onDone: () -> Unit) : Function1<JSONObject, Unit> {

    override fun invoke(r: JSONObject) {
        activity.runOnUiThread {
            if (r.optInt("code") == 0) {
                activity.toast("已添加：$nm")
                onDone()
            } else {
                activity.toast(r.optString("msg"))
            }
        }
    }
}
