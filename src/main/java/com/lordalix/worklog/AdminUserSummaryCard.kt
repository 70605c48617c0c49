/*
 * Fills a card with a read-only user summary: the name, marked deleted unless `status` is 1, then
 * the boss and the record count.
 */
package com.lordalix.worklog

import android.widget.LinearLayout
import org.json.JSONObject

/**
 * 轻量卡：名称（含已删除标记）+ 老板 + 记工条数。
 */
internal class AdminUserSummaryCard(private val activity: MainActivity, private val user: JSONObject) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        card.addView(activity.label("${user.optString("name")}${if (user.optInt("status") == 1) "" else "（已删除）"}", 14f, activity.text, true))
        card.addView(activity.label("老板 ${user.optString("boss")}　记工 ${user.optInt("records")} 条", 12f, activity.sub))
    }
}
