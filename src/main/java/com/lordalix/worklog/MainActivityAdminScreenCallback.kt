/*
 * Takes a server reply and, on the UI thread, renders the admin screen into holder using the
 * earlier stats plus the reply's pending count.
 */
package com.lordalix.worklog

import android.widget.LinearLayout
import org.json.JSONObject

internal class MainActivityAdminScreenCallback(val activity: MainActivity, val stats: JSONObject?, val holder: LinearLayout) : Function1<JSONObject, Unit> {

    override fun invoke(r: JSONObject) {
        activity.runOnUiThread {
            // A null stats object, or a missing field or nested data/count object, turns into 0,
            // so the screen still renders with zeros.
            MainActivity.adminScreenRender(holder, activity, stats?.optInt("users") ?: 0, stats?.optInt("pending") ?: 0, stats?.optInt("sites") ?: 0, r.optJSONObject("data")?.optJSONObject("count")?.optInt("pending") ?: 0)
        }
    }
}
