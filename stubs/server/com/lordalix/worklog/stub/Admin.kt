// Stub server (see StubServer.kt): the admin console: stats, real-name verifications with their ID
// photos, users (list, summary, freeze, unfreeze, delete), crash reports and the login log. The
// exposure posts and chat reports it reviews are Board.kt's.
package com.lordalix.worklog.stub

import org.json.JSONObject

internal fun StubServer.admin() {
    fun live(uid: Int) = user(uid)?.takeIf { it.optInt("status") != 0 }
    fun list(l: List<JSONObject>) = ok(JSONObject().put("list", arr(l)))
    route("GET", "/manage/stats", role = "admin") {
        ok(JSONObject().put("users", rows("users").count { it.optInt("status") != 0 }).put("sites", rows("sites").size)
            .put("pending", rows("verifications").count { it.optString("status") == "pending" && live(it.optInt("user_id")) != null }))
    }
    // Pending first, then the newest; a deleted user's requests are gone.
    route("GET", "/manage/verify", role = "admin") {
        list(rows("verifications").reversed().sortedBy { it.optString("status") != "pending" }.mapNotNull { v ->
            val u = live(v.optInt("user_id")) ?: return@mapNotNull null
            JSONObject(v.toString()).put("role", u.optString("role")).put("phone", u.optString("phone"))
                .put("has_front", files.containsKey("verify/${v.optInt("id")}/front")).put("has_back", files.containsKey("verify/${v.optInt("id")}/back"))
        })
    }
    route("GET", "/manage/verify/{id}/photo", role = "admin") { c -> files["verify/${c.arg(0)}/${c.q("side")}"]?.let { Raw(200, it) } ?: Raw(404, ByteArray(0)) }
    for ((act, st) in listOf("approve" to "approved", "reject" to "rejected")) route("POST", "/manage/verify/{id}/$act", role = "admin") { c ->
        (find("verifications", c.arg(0)) ?: return@route fail(404, "没有这条认证")).put("status", st); ok()
    }

    // Live users, newest first, without passwords; daily_wage is the wage of a worker's team.
    route("GET", "/manage/users", role = "admin") {
        list(rows("users").filter { it.optInt("status") != 0 }.reversed().map { u ->
            JSONObject(u.toString()).apply { remove("password") }.put("verified", verified(u.optInt("id")))
                .put("daily_wage", find("teams", u.optInt("team_id"))?.optDouble("day_wage")?.toBigDecimal()?.stripTrailingZeros()?.toPlainString() ?: "")
        })
    }
    // A user's summary, deleted ones too (the delete dialog shows it): his team's boss and his records.
    route("GET", "/manage/users/{id}", role = "admin") { c ->
        val u = user(c.arg(0)) ?: return@route fail(404, "没有这个用户")
        // The summary's status is 1 for a live account (frozen too), 0 for a deleted one.
        ok(JSONObject().put("name", u.optString("name")).put("status", if (u.optInt("status") == 0) 0 else 1)
            .put("boss", find("teams", u.optInt("team_id"))?.let { user(it.optInt("boss_id"))?.optString("name") } ?: "无")
            .put("records", rows("records").count { it.optInt("user_id") == u.optInt("id") }))
    }
    // A frozen or deleted user's token stops working (StubServer.handle) and login refuses him (Accounts.kt).
    for ((act, st) in listOf("freeze" to 2, "unfreeze" to 1, "delete" to 0)) route("POST", "/manage/users/{id}/$act", role = "admin") { c ->
        val u = live(c.arg(0)) ?: return@route fail(404, "没有这个用户")
        when {
            u.optInt("id") == c.uid -> fail(400, "不能改自己的账号")
            st == 0 && u.optString("role") == "boss" -> fail(400, "班组长账号不能删除")
            else -> { u.put("status", st); ok().put("msg", if (st == 0) "已删除" else "ok") }
        }
    }

    route("GET", "/manage/crashes", role = "admin") { list(rows("crashes").reversed()) }
    route("POST", "/manage/crashes/clear", role = "admin") { rows("crashes").clear(); ok() }
    route("GET", "/manage/logs", role = "admin") { list(rows("login_logs").reversed()) }
}
