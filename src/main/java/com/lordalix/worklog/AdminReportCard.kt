/*
 * Fills a card for one reported message: reporter with phone, the reason, the message body, and a
 * full-width delete button. The button's callback reloads through `loadAdminModuleReload(box,
 * activity, kind)`.
 */
package com.lordalix.worklog

import android.view.ViewGroup
import android.widget.LinearLayout
import org.json.JSONObject

/**
 * 举报卡片：举报人 + 原因 + 消息体 + 删除按钮。
 */
internal class AdminReportCard(private val activity: MainActivity, private val report: JSONObject, private val box: LinearLayout, private val kind: String) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        card.addView(activity.label("举报人 ${report.optString("reporter")}（${report.optString("phone")}）", 14f, activity.text, true))
        card.addView(activity.label("原因：${report.optString("reason")}", 12f, activity.sub))
        // An empty or missing body becomes the placeholder text, so the message line is never
        // blank.
        val body = report.optString("body").ifEmpty { "[非文字消息]" }
        card.addView(activity.label("消息：${body}", 12f, activity.sub))
        card.addView(activity.button("删除这条消息", activity.danger).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(36))
            setOnClickListener { activity.actDeleteReport(report.optInt("id")) { MainActivity.loadAdminModuleReload(box, activity, kind) } }
        })
    }
}
