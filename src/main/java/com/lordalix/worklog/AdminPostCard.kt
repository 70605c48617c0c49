/*
 * Fills a card for one post: the title beside a status tag, a line of author, category, likes and
 * views, then a button row. The caller supplies `statusText` and `statusColor` separately from
 * `status`. Only `status` decides which buttons appear: approve and reject are added only when it
 * equals "pending". Those two pass a callback that reloads through `loadAdminModuleReload(box,
 * activity, kind)`. The pin button is always present.
 */
package com.lordalix.worklog

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import org.json.JSONObject

/**
 * 帖子卡片：标题 + 作者 / 分类 / 赞 / 阅 + 状态标签 + 通过/驳回/置顶 按钮。
 */
internal class AdminPostCard(
    private val activity: MainActivity,
    private val post: JSONObject,
    private val statusText: String,
    private val statusColor: Int,
    private val status: String,
    private val box: LinearLayout,
    private val kind: String
) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        val top = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        top.addView(activity.label(post.optString("title"), 14f, activity.text, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        top.addView(activity.label(statusText, 12f, statusColor, true))
        card.addView(top)
        card.addView(activity.label("${post.optString("author")}　${post.optString("category")}　赞 ${post.optInt("likes")}　阅 ${post.optInt("views")}", 12f, activity.sub))
        // 审核按钮行（pending 才显示通过/驳回）
        val btns = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, activity.dp(8), 0, 0) }
        if (status == "pending") {
            // Approve and reject both send the post's id from `optInt`, which is 0 when the key is
            // absent.
            btns.addView(activity.button("通过", activity.primary).apply { layoutParams = LinearLayout.LayoutParams(0, activity.dp(36), 1f).apply { marginEnd = activity.dp(6) }; setOnClickListener { activity.actExpose(post.optInt("id"), "approve") { MainActivity.loadAdminModuleReload(box, activity, kind) } } })
            btns.addView(activity.button("驳回", activity.danger).apply { layoutParams = LinearLayout.LayoutParams(0, activity.dp(36), 1f).apply { marginEnd = activity.dp(6) }; setOnClickListener { activity.actExpose(post.optInt("id"), "reject") { MainActivity.loadAdminModuleReload(box, activity, kind) } } })
        }
        // The last button has no end margin, so the row ends flush whether it holds one button or
        // three.
        btns.addView(activity.button(if (post.optInt("pinned") == 1) "取消置顶" else "置顶", Color.parseColor("#7A6A2F")).apply {
            layoutParams = LinearLayout.LayoutParams(0, activity.dp(36), 1f)
            // The flag sent is `pinned == 0`. A pinned post (1) sends false and an unpinned one
            // sends true. The post object itself is passed instead of a reload callback.
            setOnClickListener { activity.actPin(post.optInt("id"), post.optInt("pinned") == 0, post) }
        })
        card.addView(btns)
    }
}
