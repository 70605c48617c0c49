/*
 * Renders a card about a worker with no recent work record: the name, a line giving the days since
 * the last entry or saying none exist this month, and a reminder hint.
 */
package com.lordalix.worklog

import android.widget.LinearLayout
import org.json.JSONObject

internal class MainActivityAlertNoticeCard(val activity: MainActivity, val x: JSONObject, val days: Any?) : Function1<LinearLayout, Unit> {

    override fun invoke(card: LinearLayout) {
        val name = x.optString("name")
        card.addView(activity.label(name, 15f, activity.text, true))
        // days counts as absent both when it is a Kotlin null and when its text is "null", as with
        // JSONObject.NULL.
        val miss = if (days == null || days.toString() == "null") {
            "本月一直没记工"
        } else {
            val last = x.optString("last_date")
            "已经 ${days} 天没记工（最后一条 $last）"
        }
        card.addView(activity.label(miss, 13f, activity.warn))
        card.addView(activity.label("问一句是不是请假/换工地了，别到月底才发现少记。", 11f, activity.sub))
    }
}
