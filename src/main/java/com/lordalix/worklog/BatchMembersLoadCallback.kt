/*
 * Reads data.members from a load response on the UI thread. Each member gets a default of 8.0
 * hours in hoursMap and has its name recorded, and then the rows are redrawn from both maps.
 */
package com.lordalix.worklog

import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

internal class BatchMembersLoadCallback(
    private val activity: MainActivity,
    private val hoursMap: LinkedHashMap<Int, Double>,
    private val nameMap: HashMap<Int, String>,
    private val rowsBox: LinearLayout,
) : (JSONObject) -> Unit {
    override fun invoke(rr: JSONObject) {
        activity.runOnUiThread {
            // If data or members is missing, an empty array is used. The maps are not cleared, so
            // earlier entries stay, and a repeated id overwrites its entry.
            val members = (rr.optJSONObject("data") ?: JSONObject()).optJSONArray("members")
                ?: JSONArray()
            var i = 0
            while (i < members.length()) {
                val u = members.getJSONObject(i)
                hoursMap[u.optInt("id")] = 8.0
                nameMap[u.optInt("id")] = u.optString("name")
                i += 1
            }
            activity.renderRows(rowsBox, hoursMap, nameMap)
        }
    }
}
