/*
 * Fills a card with three labels from one device record: model, sdk level and trimmed creation
 * time in bold, the last stage in warning colour, then the stack text.
 */
package com.lordalix.worklog

import android.widget.LinearLayout
import org.json.JSONObject

class AdminDeviceCard(
    private val activity: MainActivity,
    private val o: JSONObject
) : (LinearLayout) -> Unit {

    override fun invoke(card: LinearLayout) {
        val model = o.optString("model")
        val sdk = o.optInt("sdk")
        // take(16) keeps the first 16 characters of created_at; shorter or missing values pass
        // through whole.
        val time = o.optString("created_at").take(16)

        activity.label(
            "$model　安卓$sdk　$time",
            12f,
            activity.text,
            true
        ).also { card.addView(it) }

        activity.label(
            "最后一步：${o.optString("stage")}",
            12f,
            activity.warn
        ).also { card.addView(it) }

        // Only the first 600 characters of the stack are shown, so a long trace cannot flood the
        // card.
        activity.label(
            o.optString("stack").take(600),
            11f,
            activity.sub
        ).also { card.addView(it) }
    }
}
