/*
 * Handles the response to leaving team tid. On code 0 it clears the active team when that was the
 * one left, then goes back to the worker home. Otherwise it shows msg.
 */
package com.lordalix.worklog

import org.json.JSONObject

class ConfirmQuitCallback(private val activity: MainActivity, private val tid: Int) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        activity.runOnUiThread {
            if (r.optInt("code") == 0) {
                // Leaving some other team keeps the current selection. Otherwise both the field
                // and the stored team_id drop to 0 so they stay in agreement.
                if (tid == activity.teamId) {
                    activity.teamId = 0
                    activity.prefs.edit().putInt("team_id", 0).apply()
                }
                activity.toast("已退出")
                activity.workerHome()
            } else
                activity.toast(r.optString("msg"))
        }
    }
}
