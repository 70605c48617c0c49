/*
 * Handles the response to saving a boss table cell. On code 0 it shows a toast that mentions otH
 * only when it is positive, then redraws the monthStr table in box. Otherwise it shows the server
 * msg.
 */
package com.lordalix.worklog

import android.widget.LinearLayout
import org.json.JSONObject

class BossTableSaveCell(private val activity: MainActivity, private val otH: Double, private val box: LinearLayout, private val monthStr: String) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        activity.runOnUiThread {
            if (r.optInt("code") == 0) {
                activity.toast(
                    if (otH > 0) "\u5df2\u4fdd\u5b58\uff08\u542b\u52a0\u73ed " + otH + " \u5c0f\u65f6\uff09" else "\u5df2\u4fdd\u5b58"
                )
                // The table is rebuilt so that the saved value appears.
                activity.bossTable(box, monthStr)
            } else
                activity.toast(r.optString("msg"))
        }
    }
}
