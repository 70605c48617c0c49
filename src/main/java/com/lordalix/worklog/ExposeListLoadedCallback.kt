/*
 * Rebuilds the exposure section inside exBox on the UI thread from a list reply. The reply code is
 * not checked, so any reply without data.list shows the empty card. Each item card receives exBox
 * so its like action works on this same container.
 */
package com.lordalix.worklog

import android.widget.LinearLayout
import org.json.JSONObject

// 曝光台列表加载
// 回主线程重建 exBox：标题行 + 遍历 data.list 逐条构造 ExposeItemCard（空则空卡）+ “查看全部/我要曝光”入口
class ExposeListLoadedCallback(private val activity: MainActivity, private val exBox: LinearLayout) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        activity.runOnUiThread {
            // Clearing first stops repeated loads from stacking duplicate sections.
            exBox.removeAllViews()
            val hd = activity.label("曝光台 · 火爆内容", 13f, activity.danger, true)
            hd.setPadding(0, activity.dp(14), 0, activity.dp(6)); exBox.addView(hd)
            // A missing data object or a missing list both give null, which is handled like an
            // empty list.
            val list = r.optJSONObject("data")?.optJSONArray("list")
            if (list == null || list.length() == 0) {
                exBox.addView(activity.card(EmptyExposeCard(activity)))
            } else {
                for (j in 0 until list.length()) {
                    val o = list.getJSONObject(j)
                    exBox.addView(activity.card(ExposeItemCard(activity, o, exBox)))
                }
            }
            val more = activity.label("查看全部 / 我要曝光 >", 12f, activity.danger, true)
            more.setPadding(0, activity.dp(8), 0, activity.dp(4))
            more.setOnClickListener { ExposeActivity.start(activity) }; exBox.addView(more)
        }
    }
}
