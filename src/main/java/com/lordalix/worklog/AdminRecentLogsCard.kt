/*
 * Appends one small label per log entry to a card, showing phone, status and created_at cut to 16
 * characters.
 */
package com.lordalix.worklog

import android.widget.LinearLayout
import org.json.JSONArray

class AdminRecentLogsCard(
    private val arr: JSONArray,
    private val activity: MainActivity
) : (LinearLayout) -> Unit {

    override fun invoke(card: LinearLayout) {
        // Shows at most the first 20 entries: an array of 5 yields 5 labels, one of 50 yields 20.
        val n = minOf(arr.length(), 20)

        for (i in 0 until n) {
            val l = arr.getJSONObject(i)

            val phone = l.optString("phone")
            val status = l.optString("status")
            val time = l.optString("created_at").take(16)

            card.addView(
                activity.label("$phone　$status　$time", 12f, activity.sub)
            )
        }
    }
}
