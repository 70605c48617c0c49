/*
 * Handles the server reply to an admin clear request: on success it toasts and reloads the admin
 * module for the same box and kind, otherwise it toasts the reply's msg.
 */
package com.lordalix.worklog

import android.widget.LinearLayout
import org.json.JSONObject

class AdminClearCallback(
    private val activity: MainActivity,
    private val box: LinearLayout,
    private val kind: String
) : (JSONObject) -> Unit {

    override fun invoke(rr: JSONObject) {
        activity.runOnUiThread {
            // optInt gives 0 when code is missing, so a reply without a code counts as success.
            if (rr.optInt("code") == 0) {
                activity.toast("已清空")
                activity.loadAdminModule(box, kind)
            } else {
                activity.toast(rr.optString("msg"))
            }
        }
    }
}
