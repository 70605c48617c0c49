/*
 * Renders one hours-conflict alert as a card with the name and date and the worker's and boss's
 * hour figures. Two equal-width buttons each post a reconcile request that picks one side.
 * MainActivityAlertAct handles the reply and refreshes the alert list on success.
 */
package com.lordalix.worklog

import android.graphics.Color
import android.view.ViewGroup
import android.widget.LinearLayout
import org.json.JSONObject

internal class MainActivityAlertCard(val activity: MainActivity, val x: JSONObject) : Function1<LinearLayout, Unit> {

    // Settles the hours conflict for this worker and date using the chosen side ("worker" or "boss").
    private fun act(x: JSONObject, activity: MainActivity, label: String, way: String) {
        // The alert's date field is sent as work_date, and way is "worker" or "boss" depending on
        // which button was pressed.
        Api.post("/reconcile/handle", JSONObject().put("user_id", x.optInt("user_id")).put("work_date", x.optString("date")).put("way", way), MainActivityAlertAct(activity))
    }

    override fun invoke(card: LinearLayout) {
        card.addView(activity.label("${x.optString("name")} · ${x.optString("date")}", 15f, activity.text, true))
        card.addView(activity.label("工人自报 ${x.optString("worker_hours")} 小时　你记的 ${x.optString("boss_hours")} 小时", 13f, activity.danger))
        val r = LinearLayout(activity)
        r.orientation = LinearLayout.HORIZONTAL
        // The worker-side button stands out with primary text on a light green fill, while the
        // boss side uses sub-coloured text on grey.
        val bW = activity.button("按工人的 ${x.optString("worker_hours")}h", Color.parseColor("#EAF3EE"), activity.primary)
        bW.setOnClickListener { act(x, activity, "工人", "worker") }
        val bB = activity.button("按我记的 ${x.optString("boss_hours")}h", Color.parseColor("#F1F2F2"), activity.sub)
        bB.setOnClickListener { act(x, activity, "老板", "boss") }
        // Both buttons get width 0 and weight 1, so they split the row evenly; only the first
        // carries a 6 dp end margin, which forms the gap between them.
        val pw = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        pw.marginEnd = activity.dp(6)
        r.addView(bW, pw)
        r.addView(bB, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        card.addView(r)
    }
}
