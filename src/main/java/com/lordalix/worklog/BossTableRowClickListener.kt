/*
 * Row click listener that holds a day, data, key, two untyped maps, the activity, month and
 * layout, and passes them with the clicked view to BossTableLambdas.rowClick. Here activity comes
 * before names.
 */
package com.lordalix.worklog

import android.view.View
import android.widget.LinearLayout
import org.json.JSONObject

internal class BossTableRowClickListener(
    private val day: Int,
    private val data: JSONObject,
    private val key: String,
    private val hours: HashMap<*, *>,
    private val activity: MainActivity,
    private val names: HashMap<*, *>,
    private val monthStr: String,
    private val layout: LinearLayout,
) : View.OnClickListener {
    override fun onClick(view: View) = BossTableLambdas.rowClick(day, data, key, hours, activity, names, monthStr, layout, view)
}
