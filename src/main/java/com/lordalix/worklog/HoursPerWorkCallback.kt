/*
 * Saves hours-per-work h in the app state only after the server accepts it.
 */
package com.lordalix.worklog

import org.json.JSONObject

/** postA 回调：成功后记下 h 并刷新工人页。 */
class HoursPerWorkCallback(private val activity: MainActivity, private val h: Int) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        activity.runOnUiThread {
            if (r.optInt("code") == 0) {
                // On failure dayHours is left as it was. On success the worker screen for the
                // current month is redrawn with the new value.
                activity.dayHours = h
                activity.toast("已改成 " + h + " 小时一个工")
                activity.workerScreen(activity.month())
            } else
                activity.toast(r.optString("msg"))
        }
    }
}
