/*
 * Builds one advance-payment entry in a card. A row shows the name and date, then the amount
 * prefixed with a minus in the danger colour. A note line follows only when a note is present.
 */
package com.lordalix.worklog

import android.view.ViewGroup
import android.widget.LinearLayout
import org.json.JSONObject

internal class MainActivityAdvanceCard(val activity: MainActivity, val o: JSONObject) : Function1<LinearLayout, Unit> {

    override fun invoke(card: LinearLayout) {
        val row = LinearLayout(activity)
        // Zero width with weight 1 lets the name and date take all the width the amount label
        // leaves.
        row.addView(activity.label("${o.optString("name")} · ${o.optString("advance_date")}", 14f, activity.text, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(activity.label("－${o.optDouble("amount")} 元", 14f, activity.danger, true))
        card.addView(row)
        val note = o.optString("note")
        // optString returns an empty string for a missing note, so that case adds no line.
        if (note.isNotEmpty()) card.addView(activity.label(note, 12f, activity.sub))
    }
}
