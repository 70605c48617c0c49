package com.lordalix.worklog

import android.view.View
import android.widget.LinearLayout
import org.json.JSONObject

internal object BossTableLambdas {
    fun cellClick(day: Int, data: JSONObject, key: String, hours: Double?, names: HashMap<*, *>, activity: MainActivity, counts: HashMap<*, *>, monthStr: String, layout: LinearLayout, view: View) {
    }

    fun rowClick(day: Int, data: JSONObject, key: String, hours: HashMap<*, *>, activity: MainActivity, names: HashMap<*, *>, monthStr: String, layout: LinearLayout, view: View) {
    }
}
