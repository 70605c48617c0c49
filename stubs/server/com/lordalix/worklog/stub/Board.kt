// Stub server (see StubServer.kt): the exposure board (posts, views, likes, review by the admin),
// chat (a team's chat or two users') and the reports on chat messages.
package com.lordalix.worklog.stub

import org.json.JSONObject

/** A published post, for the readers' calls. */
private fun StubServer.published(id: Int) = find("posts", id)?.takeIf { it.optString("status") == "published" }

/** The team whose chat the caller's peer 0 means: a worker's own team, a boss's team_id if it is his; 0 none. */
private fun StubServer.chatTeam(c: Call): Int =
    if (c.user!!.optString("role") == "boss") find("teams", c.q("team_id").toIntOrNull() ?: 0)?.takeIf { it.optInt("boss_id") == c.uid }?.optInt("id") ?: 0
    else c.user.optInt("team_id")

/** The messages of the chat with peer (0: the caller's team chat), oldest first; null when there is no such chat. */
private fun StubServer.chat(c: Call, peer: Int): List<JSONObject>? {
    if (peer == 0) { val t = chatTeam(c); return if (t == 0) null else rows("messages").filter { it.optInt("team_id") == t } }
    if (user(peer)?.optInt("status") != 1 || peer == c.uid) return null
    return rows("messages").filter { it.optInt("team_id") == 0 && setOf(it.optInt("from_id"), it.optInt("to_id")) == setOf(c.uid, peer) }
}

internal fun StubServer.board() {
    route("GET", "/expose/list") { c ->
        val hot = c.q("hot") == "1"
        val list = rows("posts").filter { it.optString("status") == "published" }
            .sortedWith(compareByDescending<JSONObject> { it.optInt("pinned") }.thenByDescending { if (hot) it.optInt("likes") else 0 }.thenByDescending { it.optInt("id") })
            .take(if (hot) 3 else Int.MAX_VALUE)
            .map { p -> JSONObject(p.toString()).put("liked", rows("likes").any { it.optInt("post_id") == p.optInt("id") && it.optInt("user_id") == c.uid }) }
        ok(JSONObject().put("list", arr(list)))
    }
    route("GET", "/expose/{id}") { c ->
        val p = published(c.arg(0)) ?: return@route fail(404, "这条曝光不存在或还没公开")
        ok(p.put("views", p.optInt("views") + 1))
    }
    route("POST", "/expose/like/{id}") { c ->
        val p = published(c.arg(0)) ?: return@route fail(404, "这条曝光不存在或还没公开")
        val mine = rows("likes").firstOrNull { it.optInt("post_id") == p.optInt("id") && it.optInt("user_id") == c.uid }
        if (mine != null) rows("likes").remove(mine) else insert("likes", JSONObject().put("post_id", p.optInt("id")).put("user_id", c.uid))
        p.put("likes", rows("likes").count { it.optInt("post_id") == p.optInt("id") })
        ok(JSONObject().put("liked", mine == null).put("likes", p.optInt("likes")))
    }
    route("POST", "/expose") { c ->
        val b = c.body
        if (b.optString("title").isBlank() || b.optString("content").isBlank()) return@route fail(400, "标题和经过都要填")
        ok(insert("posts", JSONObject().put("user_id", c.uid).put("author", c.user!!.optString("name")).put("title", b.optString("title").trim())
            .put("amount", b.optString("amount").trim()).put("category", b.optString("category").trim()).put("content", b.optString("content").trim())
            .put("status", "pending").put("pinned", 0).put("views", 0).put("likes", 0)))
    }

    route("GET", "/manage/expose/list", role = "admin") { c ->
        ok(JSONObject().put("list", arr(rows("posts").filter { it.optString("status") == c.q("status") }.reversed())))
    }
    route("GET", "/manage/expose/count", role = "admin") {
        val n = JSONObject(); listOf("pending", "published", "rejected", "resolved").forEach { s -> n.put(s, rows("posts").count { it.optString("status") == s }) }
        ok(JSONObject().put("count", n))
    }
    for ((act, status) in listOf("approve" to "published", "reject" to "rejected")) route("POST", "/manage/expose/{id}/$act", role = "admin") { c ->
        (find("posts", c.arg(0)) ?: return@route fail(404, "没有这条曝光")).put("status", status); ok()
    }
    route("POST", "/manage/expose/{id}/pin", role = "admin") { c ->
        (find("posts", c.arg(0)) ?: return@route fail(404, "没有这条曝光")).put("pinned", if (c.body.optBoolean("pinned")) 1 else 0); ok()
    }

    // Chat: peer 0 is the caller's team chat (a boss sends his current team_id), else a chat between two users.
    route("GET", "/chat/{peer}") { c ->
        val list = chat(c, c.arg(0)) ?: return@route fail(400, if (c.arg(0) == 0) "还没有加入班组，没有群聊" else "没有这个人")
        ok(JSONObject().put("list", arr(list.map { m -> JSONObject(m.toString()).put("sender", user(m.optInt("from_id"))?.optString("name") ?: "已注销") })))
    }
    route("POST", "/chat/{peer}") { c ->
        val peer = c.arg(0)
        chat(c, peer) ?: return@route fail(400, if (peer == 0) "还没有加入班组，没有群聊" else "没有这个人")
        if (c.body.optString("body").isBlank()) return@route fail(400, "消息不能为空")
        ok(insert("messages", JSONObject().put("team_id", if (peer == 0) chatTeam(c) else 0).put("from_id", c.uid).put("to_id", peer).put("body", c.body.optString("body").trim())))
    }
    route("POST", "/chat/report/{id}") { c ->
        val m = find("messages", c.arg(0)) ?: return@route fail(404, "消息已被删除")
        when {
            m.optInt("from_id") == c.uid -> fail(400, "不能举报自己的消息")
            c.body.optString("reason").isBlank() -> fail(400, "请写举报原因")
            else -> ok(insert("reports", JSONObject().put("message_id", m.optInt("id")).put("reporter_id", c.uid).put("reason", c.body.optString("reason").trim())))
        }
    }
    route("GET", "/manage/reports", role = "admin") {
        ok(JSONObject().put("list", arr(rows("reports").reversed().map { r ->
            val u = user(r.optInt("reporter_id"))
            JSONObject().put("id", r.optInt("id")).put("reporter", u?.optString("name")).put("phone", u?.optString("phone")).put("reason", r.optString("reason"))
                .put("body", find("messages", r.optInt("message_id"))?.optString("body") ?: "").put("message_id", r.optInt("message_id"))
        })))
    }
    // Deleting the reported message settles every report on it.
    route("POST", "/manage/reports/{id}/delete", role = "admin") { c ->
        val mid = (find("reports", c.arg(0)) ?: return@route fail(404, "没有这条举报")).optInt("message_id")
        rows("messages").removeIf { it.optInt("id") == mid }; rows("reports").removeIf { it.optInt("message_id") == mid }; ok()
    }
}
