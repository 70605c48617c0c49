package com.lordalix.worklog

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONObject

/** 聊天：peerId 为 0 是自己班组的群聊，否则和这个人单聊。 */
class ChatActivity : WorkActivity() {
    companion object {
        fun start(ctx: Context, peerId: Int, peerName: String) =
            ctx.startActivity(Intent(ctx, ChatActivity::class.java).putExtra("peer_id", peerId).putExtra("peer_name", peerName))
    }

    private lateinit var box: LinearLayout
    // A boss's team chat is the one of his current project (team_id); the server takes a worker's own team.
    private val path get() = "/chat/${intent.getIntExtra("peer_id", 0)}?team_id=${prefs.getInt("team_id", 0)}"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Trace.stage = "ChatActivity"
        val col = page(if (intent.getIntExtra("peer_id", 0) == 0) "班组群聊 " + prefs.getString("team_name", "") else "和 ${intent.getStringExtra("peer_name")} 聊天", ::finish)
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }; col.addView(box)
        val msg = input("说点什么"); val send = button("发送", primary); val again = button("刷新", sub)
        col.addView(LinearLayout(this).apply {
            setPadding(0, dp(10), 0, 0)
            addView(msg, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); addView(send, LinearLayout.LayoutParams(dp(64), dp(42))); addView(again, LinearLayout.LayoutParams(dp(64), dp(42)).apply { marginStart = dp(6) })
        })
        send.setOnClickListener {
            Api.post(path, JSONObject().put("body", msg.text.toString().trim())) { r ->
                runOnUiThread { if (r.optInt("code") == 0) { msg.setText(""); load() } else toast(r.optString("msg")) }
            }
        }
        again.setOnClickListener { load() }
        load()
    }

    /** The messages oldest first, each with sender and time; mine on green, others' reportable by a long press. */
    private fun load() {
        Api.get(path) { r ->
            runOnUiThread {
                box.removeAllViews()
                val list = r.optJSONObject("data")?.optJSONArray("list")
                if (r.optInt("code") != 0 || list == null) { box.addView(label(r.optString("msg"), 14f, sub).apply { setPadding(0, dp(12), 0, 0) }); return@runOnUiThread }
                if (list.length() == 0) box.addView(label("还没有消息，说第一句吧", 13f, sub).apply { setPadding(0, dp(12), 0, 0) })
                for (i in 0 until list.length()) {
                    val m = list.getJSONObject(i)
                    box.addView(card { c ->
                        c.addView(label(m.optString("sender") + "　" + m.optString("created_at").drop(5).take(11), 11f, sub))
                        c.addView(label(m.optString("body"), 15f, text))
                        if (m.optInt("from_id") == prefs.getInt("uid", 0)) c.background.setTint(Color.parseColor("#DDF0E7"))
                        else {
                            c.setOnLongClickListener { report(m); true }
                            // from the team chat, a tap on someone's message opens a chat with him alone
                            if (intent.getIntExtra("peer_id", 0) == 0) c.setOnClickListener { start(this@ChatActivity, m.optInt("from_id"), m.optString("sender")) }
                        }
                    })
                }
                (box.parent.parent as ScrollView).post { (box.parent.parent as ScrollView).fullScroll(View.FOCUS_DOWN) }
            }
        }
    }

    private fun report(m: JSONObject) {
        Trace.stage = "ChatActivity.report"
        val reason = input("举报原因，如：辱骂、诈骗、广告")
        form("举报这条消息", listOf(label("${m.optString("sender")}：${m.optString("body")}", 13f, sub), reason), "举报") { done ->
            Api.post("/chat/report/${m.optInt("id")}", JSONObject().put("reason", reason.text.toString().trim()), done("已举报，管理员会处理"))
        }
    }
}
