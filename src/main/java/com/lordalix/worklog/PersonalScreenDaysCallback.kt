/*
 * Fills the personal month grid from a server reply that lists hours per day. Entries are first
 * keyed by day of month. Then each day from 1 to days gets one cell in hoursRow: a grey "+" cell
 * for an empty or zero day, or a blue number cell for a filled day. Each cell opens the editor for
 * its day. Filled days add to the shared total and dayCount refs, which feed the summary line
 * under the grid.
 */
package com.lordalix.worklog

import android.graphics.Color
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class PersonalScreenDaysCallback(
    private val activity: MainActivity,
    private val col: LinearLayout,
    private val days: Int,
    private val showDay: (Int) -> String,
    private val todayStr: String,
    private val cellW: Int,
    private val hoursRow: LinearLayout,
    private val total: Ref.DoubleRef,
    private val dayCount: Ref.IntRef,
    private val rightCol: LinearLayout,
    private val rowH: Int,
    private val monthStr: String
) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        activity.runOnUiThread {
            // A non-zero code shows only the server message in col and builds no cells or summary.
            if (r.optInt("code") != 0) {
                col.addView(activity.label(r.optString("msg"), 12f, activity.sub))
                return@runOnUiThread
            }
            val data = r.optJSONObject("data") ?: return@runOnUiThread
            val map = HashMap<Int, Double>()
            // A missing list counts as empty, so every day renders as "+".
            val arr = data.optJSONArray("list") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                // day of month taken from the last two characters of the date string
                val d = item.optString("d").takeLast(2).toIntOrNull() ?: continue
                // A later entry for the same day overwrites the earlier one.
                map[d] = item.optDouble("hours")
            }
            for (day in 1..days) {
                val showD = showDay(day)
                val h = map[day]
                // Today is found by comparing the formatted label with todayStr, so both must use
                // the same format.
                val isT = showD == todayStr
                val bgColor = if (isT) Color.parseColor("#FFFBF0") else Color.WHITE
                if (h == null || h == 0.0) {
                    val cell = activity.personalTCell(rowH, "+", cellW, bgColor, Color.parseColor("#C9D4CF"), false)
                    cell.setOnClickListener { activity.editPersonal(monthStr, showD, null) }
                    hoursRow.addView(cell)
                } else {
                    // Whole values print without decimals and others with one, so 8.0 shows as 8
                    // and 7.5 as 7.5.
                    val textStr = if (h % 1.0 == 0.0) h.toInt().toString() else String.format("%.1f", h)
                    val cell = activity.personalTCell(rowH, textStr, cellW, bgColor, Color.parseColor("#2C6FB5"), true)
                    cell.setOnClickListener { activity.editPersonal(monthStr, showD, h) }
                    hoursRow.addView(cell)
                    // total and dayCount are added to, not reset, so the sums start from whatever
                    // the caller put in the refs.
                    total.element += h
                    dayCount.element++
                }
            }
            rightCol.addView(hoursRow)
            // With days of 8 and 7.5 hours, this reads 15.5 工时 · 2 个工日.
            val summary = String.format("本月合计：%.1f 工时 · %d 个工日", total.element, dayCount.element)
            val sm = activity.label(summary, 13f, activity.primary, true)
            sm.setPadding(0, activity.dp(10), 0, 0)
            col.addView(sm)
            val tip = activity.label("点格子填工时，8 小时算一个工；填错了再点那格改。加入班组后这些记录会一起并进班里。", 11f, activity.sub)
            tip.setPadding(0, activity.dp(4), 0, 0)
            col.addView(tip)
            activity.gap(col, 96)
        }
    }
}
