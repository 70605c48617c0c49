/*
 * Click listener for one boss-table cell. It holds the cell's day, key, hours, names and counts
 * maps, plus the activity, month and layout, and passes them with the clicked view to
 * BossTableLambdas.cellClick.
 */
package com.lordalix.worklog

import android.view.View
import android.widget.LinearLayout
import org.json.JSONObject

internal class BossTableCellClickListener(
    private val day: Int,
    private val data: JSONObject,
    private val key: String,
    private val hours: Double?,
    private val names: HashMap<Int, String>,
    private val activity: MainActivity,
    private val counts: LinkedHashMap<Int, Double>,
    private val monthStr: String,
    private val layout: LinearLayout,
) : View.OnClickListener {
    override fun onClick(view: View) = BossTableLambdas.cellClick(day, data, key, hours, names, activity, counts, monthStr, layout, view)
}
