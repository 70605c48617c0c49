/*
 * Adds one attendance row to a card. The left column stacks the bold work date over src as a
 * caption. The hours sit on the right, formatted to one decimal.
 */
package com.lordalix.worklog

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import org.json.JSONObject

internal class MainActivityAttendanceRow(val activity: MainActivity, val o: JSONObject, val src: String) : Function1<LinearLayout, Unit> {

    override fun invoke(card: LinearLayout) {
        val row = LinearLayout(activity)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        val left = LinearLayout(activity)
        left.orientation = LinearLayout.VERTICAL
        val date = o.optString("work_date")
        left.addView(activity.label(date, 14f, activity.text, true))
        left.addView(activity.label(src, 11f, activity.sub))
        // Zero width with weight 1 makes the left column fill whatever width the hours label
        // leaves.
        row.addView(left, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Rounds to one decimal using the default locale, so 7.25 shows as "7.3 h", and some
        // locales use a comma as the separator.
        val h = String.format("%.1f", o.optDouble("hours"))
        row.addView(activity.label("$h h", 15f, activity.primary, true))
        card.addView(row)
    }
}
