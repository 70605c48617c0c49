package com.lordalix.worklog

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import org.json.JSONObject

/** 欠薪曝光台：已公开的帖子（置顶在前）、看全文、点赞、我要曝光；管理员另有待审核和已驳回的帖子，可通过 / 驳回 / 置顶。 */
class ExposeActivity : WorkActivity() {
    companion object {
        fun start(ctx: Context) = ctx.startActivity(Intent(ctx, ExposeActivity::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); board() }

    fun board() {
        Trace.stage = "ExposeActivity.board"
        val col = page("欠薪曝光台", ::finish)
        col.addView(button("我要曝光", danger).apply { setOnClickListener { postDialog() } })
        val admin = prefs.getString("role", "") == "admin"
        for ((st, name) in listOf("pending" to "待审核", "rejected" to "已驳回", "published" to "已公开").filter { admin || it.first == "published" }) {
            if (admin) col.addView(label(name, 14f, sub, true).apply { setPadding(0, dp(14), 0, 0) })
            val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }; col.addView(box)
            Api.get(if (st == "published") "/expose/list" else "/manage/expose/list?status=$st") { r ->
                runOnUiThread {
                    val list = r.optJSONObject("data")?.optJSONArray("list")
                    if (r.optInt("code") != 0 || list == null) toast(r.optString("msg"))
                    else if (list.length() == 0) box.addView(label(if (st == "published") "还没有公开的曝光" else "没有", 13f, sub).apply { setPadding(0, dp(8), 0, 0) })
                    else for (i in 0 until list.length()) box.addView(card { c -> post(c, list.getJSONObject(i), st, admin) })
                }
            }
        }
    }

    /** One post: title, amount, views, likes; a published one opens and takes likes, the admin's buttons by status. */
    private fun post(c: LinearLayout, o: JSONObject, st: String, admin: Boolean) {
        val id = o.optInt("id"); val pinned = o.optInt("pinned") == 1
        c.addView(label((if (pinned) "【置顶】" else "") + o.optString("title"), 15f, danger, true))
        val meta = label("欠 ${o.optString("amount").ifEmpty { "—" }} · ${o.optString("category").ifEmpty { "未分类" }} · ${o.optString("author")} · 围观 ${o.optInt("views")}", 12f, sub)
        if (st != "published") { c.addView(meta); c.addView(label(o.optString("content"), 13f, text)) }
        else {
            val like = label("", 13f, danger, true).apply { setPadding(dp(10), dp(3), 0, dp(3)) }
            like.text = (if (o.optBoolean("liked")) "♥ " else "♡ ") + o.optInt("likes")
            like.setOnClickListener { Api.post("/expose/like/$id", JSONObject(), ExposeLikeCallback(this, like)) }
            c.addView(LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; addView(meta, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); addView(like) })
            c.setOnClickListener { open(id) }
        }
        if (!admin) return
        fun act(name: String, path: String, color: Int, body: JSONObject = JSONObject()) = button(name, color).apply {
            setOnClickListener { Api.post("/manage/expose/$id/$path", body) { r -> runOnUiThread { toast(if (r.optInt("code") == 0) "已$name" else r.optString("msg")); board() } } }
        }
        val acts = when (st) {
            "pending" -> listOf(act("通过", "approve", primary), act("驳回", "reject", danger))
            "rejected" -> listOf(act("通过", "approve", primary))
            else -> listOf(act(if (pinned) "取消置顶" else "置顶", "pin", Color.parseColor("#7A6A2F"), JSONObject().put("pinned", !pinned)))
        }
        c.addView(LinearLayout(this).apply { setPadding(0, dp(8), 0, 0); acts.forEach { addView(it, LinearLayout.LayoutParams(0, dp(38), 1f).apply { marginEnd = dp(6) }) } })
    }

    /** Opening a post counts a view; the board is drawn again behind the text so the count follows. */
    private fun open(id: Int) {
        Trace.stage = "ExposeActivity.open"
        Api.get("/expose/$id") { r ->
            runOnUiThread {
                val o = r.optJSONObject("data")
                if (r.optInt("code") != 0 || o == null) { toast(r.optString("msg")); return@runOnUiThread }
                board()
                AlertDialog.Builder(this).setTitle(o.optString("title"))
                    .setMessage("欠 ${o.optString("amount").ifEmpty { "—" }} · ${o.optString("category")} · ${o.optString("author")} · 围观 ${o.optInt("views")}\n\n${o.optString("content")}")
                    .setPositiveButton("关闭", null).show()
            }
        }
    }

    private fun postDialog() {
        Trace.stage = "ExposeActivity.postDialog"
        val f = listOf(input("标题，如：某工地拖欠工钱"), input("欠款金额（元）", decimal),
            input("分类，如：工钱 / 材料款"), input("经过：哪里、谁、欠多少、欠多久").apply { minLines = 3 })
        form("我要曝光", f, "提交") { done ->
            val v = f.map { it.text.toString().trim() }
            Api.post("/expose", JSONObject().put("title", v[0]).put("amount", v[1]).put("category", v[2]).put("content", v[3]), done("已提交，管理员审核通过后公开"))
        }
    }
}
