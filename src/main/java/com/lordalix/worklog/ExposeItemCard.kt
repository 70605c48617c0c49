/*
 * Fills one exposure card c from the entry o with a title row and a meta row showing the amount,
 * view count and a like chip. The like chip posts to the like endpoint and passes exBox to
 * ExposeLikeCallback. A tap anywhere else on the card opens ExposeActivity.
 */
package com.lordalix.worklog

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import org.json.JSONObject

// 构造一张曝光条目卡片内容（在曝光列表回调中循环调用）
// 题 + pinned置顶标 + 金额&围观&点赞行，整卡点进 ExposeActivity，点赞 POST 后重拉
class ExposeItemCard(private val activity: MainActivity, private val o: JSONObject, private val exBox: LinearLayout) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        val head = LinearLayout(activity); head.orientation = LinearLayout.HORIZONTAL; head.gravity = Gravity.CENTER_VERTICAL
        val ttl = activity.label(o.optString("title"), 14f, activity.danger, true)
        // Zero width with weight 1 lets the title take the leftover space, keeping the pinned tag
        // at the right edge.
        head.addView(ttl, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Only the exact value 1 shows the tag; a missing field reads as 0.
        if (o.optInt("pinned") == 1) {
            val p = activity.label("置顶", 10f, Color.WHITE)
            p.setPadding(activity.dp(5), activity.dp(2), activity.dp(5), activity.dp(2))
            p.background = GradientDrawable().apply { cornerRadius = activity.dp(6).toFloat(); setColor(Color.parseColor("#C43434")) }
            head.addView(p)
        }
        c.addView(head)
        val meta = LinearLayout(activity); meta.orientation = LinearLayout.HORIZONTAL; meta.setPadding(0, activity.dp(8), 0, 0); meta.gravity = Gravity.CENTER_VERTICAL
        // optString yields "" when amount is absent, which is shown as a dash.
        val amt = o.optString("amount").ifEmpty { "—" }
        meta.addView(activity.label("欠 $amt · 围观 ${o.optInt("views")}", 11f, activity.sub), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val liked = o.optBoolean("liked")
        // For example, liked with 12 likes shows "♥ 12"; not liked shows "♡ 12".
        val like = activity.label((if (liked) "♥ " else "♡ ") + o.optInt("likes"), 12f, activity.danger, true)
        like.setPadding(activity.dp(10), activity.dp(3), activity.dp(10), activity.dp(3))
        like.background = GradientDrawable().apply { cornerRadius = activity.dp(12).toFloat(); setColor(Color.parseColor("#FDF0F0")) }
        // The chip has its own click listener, so a tap on it is handled here and does not open
        // the card. It sends an empty JSON body, and a missing id becomes 0 in the path.
        like.setOnClickListener { Api.post("/expose/like/${o.optInt("id")}", JSONObject(), ExposeLikeCallback(activity, exBox)) }
        meta.addView(like); c.addView(meta)
        c.setOnClickListener { ExposeActivity.start(activity) } //点进曝光台
    }
}
