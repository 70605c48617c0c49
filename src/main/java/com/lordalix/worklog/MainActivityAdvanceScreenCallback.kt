/*
 * Handles the reply to recording an advance: on the UI thread, code 0 toasts and reloads the
 * advance screen for the same uid and uname, and any other code toasts msg.
 */
package com.lordalix.worklog

import org.json.JSONObject

internal class MainActivityAdvanceScreenCallback(val activity: MainActivity, val uid: Int, val uname: String) : Function1<JSONObject, Unit> {

    override fun invoke(r: JSONObject) {
        activity.runOnUiThread {
            if (r.optInt("code") == 0) {
                activity.toast("已记录")
                activity.advanceScreen(uid, uname)
            } else {
                activity.toast(r.optString("msg"))
            }
        }
    }
}
