// Stub server (see StubServer.kt): the boss's side: a team's month for the attendance grid, the
// boss's own records (one cell or one day for many), the team's advances with confirm / reject,
// and adding and moving out members.
package com.lordalix.worklog.stub

import org.json.JSONArray
import org.json.JSONObject


/** The boss's record of a member's day; saving the same day again replaces it (ot null keeps it). */
private fun StubServer.bossRecord(uid: Int, tid: Int, date: String, hours: Double, ot: Double?) {
    val r = rows("records").firstOrNull { it.optInt("user_id") == uid && it.optInt("team_id") == tid && it.optString("work_date") == date && it.optString("source") == "boss" }
        ?: insert("records", JSONObject().put("user_id", uid).put("team_id", tid).put("work_date", date).put("source", "boss").put("ot", 0.0))
    r.put("hours", hours); if (ot != null) r.put("ot", ot)
}

internal fun StubServer.boss() {
    route("GET", "/boss/month", role = "boss") { c ->
        val tid = c.q("team_id").toIntOrNull() ?: 0
        ownTeam(c, tid) ?: return@route notYours()
        val members = teamMembers(tid).map { JSONObject().put("id", it.optInt("id")).put("name", it.optString("name")).put("phone", it.optString("phone")) }
        // Boss records come last: the grid lets a "boss" record's hours win and keeps a day's last overtime.
        val recs = rows("records").filter { it.optInt("team_id") == tid && it.optString("work_date").startsWith(c.q("month") + "-") }
            .sortedBy { it.optString("source") == "boss" }
            .map { JSONObject().put("user_id", it.optInt("user_id")).put("d", it.optString("work_date")).put("hours", it.optDouble("hours"))
                .put("ot", it.optDouble("ot", 0.0)).put("source", it.optString("source")) }
        ok(JSONObject().put("members", arr(members)).put("records", arr(recs)))
    }
    route("POST", "/boss/record", role = "boss") { c ->
        val b = c.body; val tid = b.optInt("team_id")
        ownTeam(c, tid) ?: return@route notYours()
        if (b.optDouble("hours").isNaN()) return@route fail(400, "请填工时")
        bossRecord(b.optInt("user_id"), tid, b.optString("work_date"), b.optDouble("hours"), b.optDouble("ot", 0.0)); ok()
    }
    route("POST", "/boss/batch", role = "boss") { c ->
        val b = c.body; val tid = b.optInt("team_id"); val items = b.optJSONArray("items") ?: JSONArray()
        ownTeam(c, tid) ?: return@route notYours()
        for (i in 0 until items.length()) items.getJSONObject(i).let { bossRecord(it.optInt("user_id"), tid, b.optString("work_date"), it.optDouble("hours"), null) }
        ok(JSONObject().put("saved", items.length()))
    }
    route("GET", "/advance/list", role = "boss") { c ->
        val tid = c.q("team_id").toIntOrNull() ?: 0
        ownTeam(c, tid) ?: return@route notYours()
        ok(arr(rows("advances").filter { it.optInt("team_id") == tid && it.optString("advance_date").startsWith(c.q("month") + "-") }
            .map { JSONObject(it.toString()).put("name", user(it.optInt("user_id"))?.optString("name") ?: "") }))
    }
    for (act in listOf("confirm", "reject")) route("POST", "/advance/{id}/$act", role = "boss") { c ->
        val a = find("advances", c.arg(0)) ?: return@route fail(404, "没有这笔借支")
        ownTeam(c, a.optInt("team_id")) ?: return@route notYours()
        a.put("status", if (act == "confirm") "confirmed" else "rejected"); ok()
    }
    // Moving out keeps the member's records: only the membership goes.
    route("DELETE", "/team/member/{uid}", role = "boss") { c ->
        val tid = c.q("team_id").toIntOrNull() ?: 0; val uid = c.arg(0)
        ownTeam(c, tid) ?: return@route notYours()
        rows("members").removeAll { it.optInt("team_id") == tid && it.optInt("user_id") == uid }
        user(uid)?.takeIf { it.optInt("team_id") == tid }?.put("team_id", 0); ok()
    }
    route("POST", "/team/member", role = "boss") { c ->
        val b = c.body; val tid = b.optInt("team_id"); val name = b.optString("name").trim(); val phone = b.optString("phone").trim()
        ownTeam(c, tid) ?: return@route notYours()
        if (name.isEmpty()) return@route fail(400, "请填姓名")
        // A user with that phone joins; else a member without an account (no password) is made.
        val u = phone.takeIf { it.isNotEmpty() }?.let { userByPhone(it) } ?: insert("users", JSONObject().put("phone", phone).put("password", "")
            .put("name", name).put("role", "worker").put("status", 1).put("team_id", 0).put("day_hours", 8))
        if (teamMembers(tid).any { it.optInt("id") == u.optInt("id") }) return@route fail(409, "${u.optString("name")} 已经在班组里了")
        insert("members", JSONObject().put("team_id", tid).put("user_id", u.optInt("id"))); u.put("team_id", tid); ok()
    }
}
