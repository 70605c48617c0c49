/*
 * Builds one reconciliation-mismatch card showing the worker's name and date, the worker-reported
 * and boss-recorded hours, and two buttons. Each button posts the chosen resolution to
 * /reconcile/handle. ReconcileHandleCallback receives the reply and reloads the reconcile screen
 * on success.
 */
package com.lordalix.worklog

import android.widget.Button
import android.widget.LinearLayout
import org.json.JSONObject

/** 单条对账异常卡内容：姓名日期 / 双方时长 + 两个采纳按钮。 */
internal class ReconcileCardBuilder(
    private val activity: MainActivity,
    private val x: JSONObject,
) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        card.addView(activity.label("${x.optString("name")} · ${x.optString("work_date")}", 16f, activity.text, true))
        card.addView(activity.label("工人自报 ${x.optString("worker_hours")}h　老板记录 ${x.optString("boss_hours")}h", 13f, activity.danger))
        card.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            val btnW = Button(activity).apply {
                text = "采纳工人"; isAllCaps = false; textSize = 13f; setTextColor(activity.primary)
            }
            val btnB = Button(activity).apply {
                text = "采纳老板"; isAllCaps = false; textSize = 13f; setTextColor(activity.sub)
            }
            // Inside apply, a bare x would resolve to the LinearLayout's View.x position, so the
            // qualified reference is needed to pass the record.
            btnW.setOnClickListener { handle(this@ReconcileCardBuilder.x, activity, "adopt_worker") }
            btnB.setOnClickListener { handle(this@ReconcileCardBuilder.x, activity, "adopt_boss") }
            addView(btnW, LinearLayout.LayoutParams(0, activity.dp(42), 1f))
            addView(btnB, LinearLayout.LayoutParams(0, activity.dp(42), 1f))
        })
    }

    /**
     * user_id and work_date identify the disputed day, and way names the side adopted. A missing
     * user_id is sent as 0.
     */
    private fun handle(x: JSONObject, activity: MainActivity, way: String) {
        Api.post(
            "/reconcile/handle",
            JSONObject().put("user_id", x.optInt("user_id")).put("work_date", x.optString("work_date"))
                .put("way", way),
            ReconcileHandleCallback(activity),
        )
    }
}
