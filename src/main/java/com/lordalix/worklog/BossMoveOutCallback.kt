/*
 * Handles a move-out response on the UI thread. Code 0 toasts and rebuilds the boss table for the
 * same box and month; any other code shows the server's "msg".
 */
package com.lordalix.worklog

import android.widget.LinearLayout
import org.json.JSONObject

internal class BossMoveOutCallback(
    private val activity: MainActivity,
    private val box: LinearLayout,
    private val monthStr: String,
) : (JSONObject) -> Unit {
    override fun invoke(rr: JSONObject) {
        activity.runOnUiThread {
            if (rr.optInt("code") == 0) {
                activity.toast("已移出")

                activity.bossTable(box, monthStr)
            } else {
                activity.toast(rr.optString("msg"))

            }
        }
    }
}
