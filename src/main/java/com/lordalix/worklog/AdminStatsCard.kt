/*
 * Fills a card with four counts from `counts`: pending and published first, rejected and resolved
 * below. A missing count shows as 0 through `optInt`.
 */
package com.lordalix.worklog

import android.widget.LinearLayout
import org.json.JSONObject

/**
 * 统计卡片内容：4 个数字 + 「进入曝光台审核」按钮。
 */
internal class AdminStatsCard(private val activity: MainActivity, private val counts: JSONObject) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        card.addView(activity.label("待审核 ${counts.optInt("pending")} 条　已公开 ${counts.optInt("published")} 条", 14f, activity.danger, true))
        card.addView(activity.label("已驳回 ${counts.optInt("rejected")} 条　已解决 ${counts.optInt("resolved")} 条", 11.5f, activity.sub))
        // This button only opens ExposeActivity. No reload callback is attached.
        card.addView(activity.button("进入曝光台审核（可通过 / 驳回 / 置顶）", activity.primary).apply { setOnClickListener { ExposeActivity.start(activity) } })
    }
}
