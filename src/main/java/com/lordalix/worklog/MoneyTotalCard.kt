/*
 * Builds the project total card. It shows the project name from t, the sums of hours, wage,
 * advance and net from tot, and how many members have confirmed their statement.
 */
package com.lordalix.worklog

import android.graphics.Color
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

class MoneyTotalCard(
    private val activity: MainActivity,
    private val t: JSONObject,
    private val tot: JSONObject,
    private val members: JSONArray
) : (LinearLayout) -> Unit {

    override fun invoke(card: LinearLayout) {
        card.addView(
            activity.label(
                "项目合计 · ${t.optString("name")}",
                14f,
                activity.text,
                true
            )
        )

        card.addView(
            activity.label(
                "工时 %.1f · 工钱 %.2f · 借支 %.2f · 实发 %.2f".format(
                    tot.optDouble("hours"),
                    tot.optDouble("wage"),
                    tot.optDouble("advance"),
                    tot.optDouble("net")
                ),
                13f,
                activity.primary,
                true
            )
        )

        // A member counts as confirmed when confirmed_at is non-empty, the same test the
        // per-worker card uses.
        var confirmed = 0

        for (i in 0 until members.length()) {
            if (members.getJSONObject(i).optString("confirmed_at", "").isNotEmpty()) {
                confirmed++
            }
        }

        // Green only when every member has confirmed. The length check keeps an empty list, which
        // gives 0 == 0, shown as 0 / 0 in sub colour rather than green.
        val confirmedColor = if (
            confirmed == members.length() &&
            members.length() > 0
        ) {
            Color.parseColor("#1E7D5A")
        } else {
            activity.sub
        }

        card.addView(
            activity.label(
                "已核对回执 $confirmed / ${members.length()} 人",
                12f,
                confirmedColor
            )
        )
    }
}
