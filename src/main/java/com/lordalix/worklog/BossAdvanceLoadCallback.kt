/*
 * Rebuilds the advance markers on the boss table from an advance-list response, on the UI thread.
 * Advances that are not rejected are grouped in the shared bossAdv map by user and day. Every cell
 * with a group gets a small coloured " 备" suffix. The pending count drives advBar, and clicking
 * the bar opens the pending dialog with that same map.
 */
package com.lordalix.worklog

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

internal class BossAdvanceLoadCallback(
    private val activity: MainActivity,
    private val bossAdv: HashMap<String, MutableList<Triple<Double, String, Int>>>,
    private val bossCells: HashMap<String, TextView>,
    private val advBar: TextView,
    private val monthStr: String,
) : (JSONObject) -> Unit {
    override fun invoke(ar: JSONObject) {
        activity.runOnUiThread {
            bossAdv.clear()

            var pend = 0
            val adv = ar.optJSONArray("data") ?: JSONArray()
            var i = 0
            // With a non-zero code the loop runs zero times, so bossAdv stays empty after the
            // clear and the bar is hidden.
            while (ar.optInt("code") == 0 && i < adv.length()) {
                val a = adv.getJSONObject(i)
                if (a.optString("status") != "rejected") {
                    // The day is the last two characters of advance_date, so "-07" gives 7, which
                    // matches the unpadded day in cell keys. Dates that don't parse are dropped.
                    val day = a.optString("advance_date").takeLast(2).toIntOrNull()
                    if (day != null) {
                        // Cells are keyed by "<user_id>-<day>"
                        val key = a.optInt("user_id").toString() + "-" + day
                        bossAdv.getOrPut(key) { mutableListOf() }
                            .add(
                                Triple(
                                    a.optDouble("amount"),
                                    a.optString("status"),
                                    a.optInt("id"),
                                )
                            )

                        // Pending advances are counted one by one, so two pending advances on one
                        // cell count as 2.
                        if (a.optString("status") == "pending") pend += 1
                    }
                }
                i += 1
            }
            for ((key, list) in bossAdv) {
                val cell = bossCells[key] ?: continue
                // Removing an earlier " 备" stops repeated loads from stacking suffixes.
                val old = cell.text.toString().replace(" 备", "")
                val sp = SpannableString(old + " 备")

                sp.setSpan(RelativeSizeSpan(0.62f), old.length, sp.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                // The suffix is orange if any advance in the cell is pending and green otherwise.
                val anyPending = list.any { it.second == "pending" }

                sp.setSpan(ForegroundColorSpan(Color.parseColor(if (anyPending) "#C77700" else "#1E7D5A")), old.length, sp.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                cell.text = sp
            }
            if (pend > 0) {
                advBar.visibility = View.VISIBLE

                advBar.text = "借支待确认 " + pend + " 笔（工人新报的借支，点这里处理）"

                advBar.setOnClickListener {
                    MainActivity.bossPendingDialog(bossAdv, activity, monthStr)
                }
            } else {
                advBar.visibility = View.GONE

            }
        }
    }
}
