// Stub server (see StubServer.kt): the worker's own records (source self) and advances, the month
// queries of his screens, joining a team by invite code, leaving it, and real-name verification.
package com.lordalix.worklog.stub

import java.util.Base64
import org.json.JSONObject

internal fun StubServer.worker() {
    val day = Regex("\\d{4}-\\d{2}-\\d{2}")
    // His rows of table t in his current team (0 = the personal ledger) for ?month=yyyy-MM
    fun mine(c: Call, t: String, date: String) = rows(t).filter {
        it.optInt("user_id") == c.uid && it.optInt("team_id") == c.user!!.optInt("team_id") && it.optString(date).startsWith(c.q("month"))
    }
    fun selfRec(c: Call, d: String) = rows("records").firstOrNull {
        it.optInt("user_id") == c.uid && it.optInt("team_id") == c.user!!.optInt("team_id") && it.optString("work_date") == d && it.optString("source") == "self"
    }
    // Boss rows before his own, so that screens keeping the last row of a day show his own
    route("GET", "/record/mine") { c ->
        val list = mine(c, "records", "work_date").sortedWith(compareBy({ it.optString("work_date") }, { it.optString("source") == "self" }))
        ok(JSONObject().put("list", arr(list.map { JSONObject(it.toString()).put("d", it.optString("work_date")) }))
            .put("advances", arr(mine(c, "advances", "advance_date"))).put("day_wage", find("teams", c.user!!.optInt("team_id"))?.optDouble("day_wage") ?: 0.0))
    }
    route("POST", "/record") { c ->
        val d = c.body.optString("work_date"); val h = c.body.optDouble("hours", -1.0); val ot = c.body.optDouble("ot", 0.0)
        if (!d.matches(day)) return@route fail(400, "日期不对")
        if (h !in 0.0..24.0 || ot !in 0.0..24.0) return@route fail(400, "工时要在 0 到 24 小时之间")
        val r = selfRec(c, d) ?: insert("records", JSONObject().put("user_id", c.uid).put("team_id", c.user!!.optInt("team_id")).put("work_date", d).put("source", "self").put("ot", 0.0))
        r.put("hours", h); if (c.body.has("ot")) r.put("ot", ot); ok(r)
    }
    route("DELETE", "/record") { c -> selfRec(c, c.q("work_date"))?.let { rows("records").remove(it) }; ok() }
    route("POST", "/advance") { c ->
        val a = c.body.optDouble("amount", 0.0); val d = c.body.optString("advance_date"); val tid = c.user!!.optInt("team_id")
        if (!(a > 0)) return@route fail(400, "借支金额要大于 0")
        if (!d.matches(day)) return@route fail(400, "日期不对")
        // In a team the boss confirms it; a personal ledger keeps it at once
        ok(insert("advances", JSONObject().put("user_id", c.uid).put("team_id", tid).put("amount", a).put("advance_date", d)
            .put("note", c.body.optString("note")).put("status", if (tid > 0) "pending" else "confirmed")))
    }
    route("GET", "/advance/mine") { c -> ok(arr(mine(c, "advances", "advance_date"))) }
    route("POST", "/team/join") { c ->
        if (!verified(c.uid)) return@route fail(403, "请先完成实名认证")
        val code = c.body.optString("invite_code").trim()
        val t = rows("teams").firstOrNull { code.isNotEmpty() && it.optString("invite_code").equals(code, true) } ?: return@route fail(404, "邀请码不对，找老板再要一个")
        val tid = t.optInt("id")
        // One team at a time; his personal ledger joins the team's records (a day he already has there keeps the personal one)
        rows("members").removeIf { it.optInt("user_id") == c.uid }
        insert("members", JSONObject().put("team_id", tid).put("user_id", c.uid)); c.user!!.put("team_id", tid)
        val own = rows("records").filter { it.optInt("user_id") == c.uid && it.optInt("team_id") == 0 }
        rows("records").removeIf { r -> r.optInt("user_id") == c.uid && r.optInt("team_id") == tid && own.any { it.optString("work_date") == r.optString("work_date") && it.optString("source") == r.optString("source") } }
        own.forEach { it.put("team_id", tid) }
        ok(JSONObject().put("team_id", tid).put("team_name", t.optString("name")).put("site_name", find("sites", t.optInt("site_id"))?.optString("name") ?: ""))
    }
    // Records stay where they are; only the membership goes
    route("POST", "/team/quit") { c ->
        val tid = c.body.optInt("team_id", c.user!!.optInt("team_id"))
        if (tid == 0) return@route fail(400, "你还没加入班组")
        rows("members").removeIf { it.optInt("user_id") == c.uid && it.optInt("team_id") == tid }
        if (c.user!!.optInt("team_id") == tid) c.user!!.put("team_id", 0)
        ok()
    }
    fun lastVerify(uid: Int) = rows("verifications").lastOrNull { it.optInt("user_id") == uid }
    route("GET", "/verify") { c -> ok(lastVerify(c.uid) ?: JSONObject().put("status", "none")) }
    route("POST", "/verify") { c ->
        val b = c.body; val st = lastVerify(c.uid)?.optString("status")
        if (st == "pending" || st == "approved") return@route fail(400, if (st == "approved") "已经认证通过了" else "已提交，正在审核")
        if (b.optString("real_name").isBlank() || !b.optString("id_card").matches(Regex("\\d{17}[\\dXx]"))) return@route fail(400, "姓名和 18 位身份证号要填对")
        val img = listOf("front", "back").map { runCatching { Base64.getDecoder().decode(b.optString(it)) }.getOrNull()?.takeIf { it.isNotEmpty() } }
        if (img.any { it == null }) return@route fail(400, "身份证正反面照片都要传")
        val v = insert("verifications", JSONObject().put("user_id", c.uid).put("real_name", b.optString("real_name").trim()).put("id_card", b.optString("id_card"))
            .put("status", "pending").put("has_front", true).put("has_back", true))
        files["verify/${v.optInt("id")}/front"] = img[0]!!; files["verify/${v.optInt("id")}/back"] = img[1]!!
        ok(v)
    }
}
