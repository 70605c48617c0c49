// Stub server (see StubServer.kt): a team's month money (per member and in total, from the team's
// wage rule, the records and the confirmed advances), manual settlement and its undo, statements sent
// and confirmed, a boss's own advance for one worker, hours conflicts and their handling, alerts.
// Tables of this file: settlements {team_id, user_id, month, days, wage, note}; statements {team_id,
// user_id, month, team_name, hours, days, wage, advance, net, confirmed_at}.
package com.lordalix.worklog.stub

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONObject

private fun key(b: JSONObject) = JSONObject().put("team_id", b.optInt("team_id")).put("user_id", b.optInt("user_id")).put("month", b.optString("month"))
private fun same(b: JSONObject) = { o: JSONObject -> listOf("team_id", "user_id", "month").all { o.optString(it) == b.optString(it) } }
private fun cents(d: Double) = Math.round(d * 100) / 100.0

/**
 * Member u's month m in team t. As on the grid, a day's hours are the boss's record's if he has one,
 * else the worker's own; that record's overtime is paid as hours at the same rate. A settlement by
 * hand replaces the wage (and the days shown); only confirmed advances count.
 */
private fun StubServer.pay(t: JSONObject, u: JSONObject, m: String): JSONObject {
    val tid = t.optInt("id"); val uid = u.optInt("id"); val k = JSONObject().put("team_id", tid).put("user_id", uid).put("month", m)
    val mine = { o: JSONObject -> o.optInt("team_id") == tid && o.optInt("user_id") == uid }
    val hours = rows("records").filter { mine(it) && it.optString("work_date").startsWith("$m-") }.groupBy { it.optString("work_date") }.values
        .sumOf { day -> (day.firstOrNull { it.optString("source") == "boss" } ?: day[0]).let { it.optDouble("hours", 0.0) + it.optDouble("ot", 0.0) } }
    val dh = t.optInt("day_hours", 8); val dw = t.optDouble("day_wage", 0.0); val auto = cents(hours / dh * dw)
    val adv = rows("advances").filter { mine(it) && it.optString("status") == "confirmed" && it.optString("advance_date").startsWith("$m-") }.sumOf { it.optDouble("amount") }
    val s = rows("settlements").lastOrNull(same(k)); val wage = s?.optDouble("wage") ?: auto
    return JSONObject().put("user_id", uid).put("name", u.optString("name")).put("hours", hours).put("days", hours / dh).put("day_hours", dh)
        .put("day_wage", dw).put("auto_wage", auto).put("wage", wage).put("settled", s != null).put("settle_note", s?.optString("note") ?: "")
        .put("advance", adv).put("net", cents(wage - adv)).put("confirmed_at", rows("statements").lastOrNull(same(k))?.optString("confirmed_at") ?: "")
        .apply { if (s != null) put("show_days", s.optDouble("days")) }
}

/** The worker's own record beside boss record b (same member, team and day). */
private fun StubServer.selfOf(b: JSONObject) = rows("records").firstOrNull { o -> o.optString("source") == "self" && listOf("team_id", "user_id", "work_date").all { o.optString(it) == b.optString(it) } }

/** Days in team tid where a member's own record and the boss's differ in hours (the date under both keys the app reads). */
private fun StubServer.conflicts(tid: Int) = rows("records").filter { it.optInt("team_id") == tid && it.optString("source") == "boss" }.mapNotNull { b ->
    val w = selfOf(b)?.takeIf { it.optDouble("hours") != b.optDouble("hours") } ?: return@mapNotNull null
    JSONObject().put("user_id", b.optInt("user_id")).put("name", user(b.optInt("user_id"))?.optString("name") ?: "").put("work_date", b.optString("work_date"))
        .put("date", b.optString("work_date")).put("worker_hours", w.optDouble("hours")).put("boss_hours", b.optDouble("hours"))
}.sortedBy { it.optString("work_date") }

/** Days without a record after which a member is named in the alerts. */
private const val IDLE_DAYS = 3

internal fun StubServer.money() {
    route("GET", "/money", role = "boss") { c ->
        val t = ownTeam(c, c.q("team_id").toIntOrNull() ?: 0) ?: return@route notYours()
        val ms = teamMembers(t.optInt("id")).map { pay(t, it, c.q("month")) }
        val tot = JSONObject(); for (f in listOf("hours", "wage", "advance", "net")) tot.put(f, cents(ms.sumOf { it.optDouble(f) }))
        ok(JSONObject().put("team", JSONObject().put("name", t.optString("name"))).put("total", tot).put("members", arr(ms)))
    }
    route("POST", "/money/settle", role = "boss") { c ->
        val b = c.body; ownTeam(c, b.optInt("team_id")) ?: return@route notYours()
        val d = b.optDouble("days"); val w = b.optDouble("wage")
        if (!(d >= 0 && w >= 0)) return@route fail(400, "工日和工钱都要填数字")
        rows("settlements").removeIf(same(b)); insert("settlements", key(b).put("days", d).put("wage", w).put("note", b.optString("note").trim())); ok()
    }
    // Undo: the computed wage counts again.
    route("POST", "/money/unsettle", role = "boss") { c ->
        ownTeam(c, c.body.optInt("team_id")) ?: return@route notYours()
        if (rows("settlements").removeIf(same(c.body))) ok() else fail(404, "这个月没有手工结算")
    }
    // The statement keeps the figures as sent; sending again replaces it, to be confirmed anew.
    route("POST", "/statement", role = "boss") { c ->
        val b = c.body; val t = ownTeam(c, b.optInt("team_id")) ?: return@route notYours()
        val p = pay(t, user(b.optInt("user_id")) ?: return@route fail(404, "没有这个工人"), b.optString("month"))
        rows("statements").removeIf(same(b))
        ok(insert("statements", key(b).put("team_name", t.optString("name")).put("hours", p["hours"]).put("days", p.opt("show_days") ?: p["days"])
            .put("wage", p["wage"]).put("advance", p["advance"]).put("net", p["net"]).put("confirmed_at", "")))
    }
    route("GET", "/statement") { c -> ok(rows("statements").lastOrNull { it.optInt("user_id") == c.uid && it.optString("month") == c.q("month") }) }
    route("POST", "/statement/{id}/confirm") { c ->
        val s = find("statements", c.arg(0))?.takeIf { it.optInt("user_id") == c.uid } ?: return@route fail(403, "不是你的对账单")
        s.put("confirmed_at", now()); ok()
    }
    // A boss's own record of an advance needs no confirming.
    route("POST", "/money/advance", role = "boss") { c ->
        val b = c.body; ownTeam(c, b.optInt("team_id")) ?: return@route notYours()
        when {
            !(b.optDouble("amount") > 0) -> fail(400, "金额要大于 0")
            !b.optString("advance_date").matches(Regex("\\d{4}-\\d{2}-\\d{2}")) -> fail(400, "日期写成 2025-06-01 这样")
            else -> ok(insert("advances", JSONObject().put("user_id", b.optInt("user_id")).put("team_id", b.optInt("team_id")).put("amount", b.optDouble("amount"))
                .put("advance_date", b.optString("advance_date")).put("note", b.optString("note").trim()).put("status", "confirmed")))
        }
    }
    route("GET", "/money/advances", role = "boss") { c ->
        val tid = c.q("team_id").toIntOrNull() ?: 0; val uid = c.q("user_id").toIntOrNull() ?: 0
        ownTeam(c, tid) ?: return@route notYours()
        ok(arr(rows("advances").filter { it.optInt("team_id") == tid && it.optInt("user_id") == uid && it.optString("status") != "rejected" }
            .sortedByDescending { it.optString("advance_date") }.map { JSONObject(it.toString()).put("name", user(uid)?.optString("name") ?: "") }))
    }
    route("GET", "/reconcile", role = "boss") { c ->
        val tid = c.q("team_id").toIntOrNull() ?: 0
        ownTeam(c, tid) ?: return@route notYours(); ok(arr(conflicts(tid)))
    }
    // Both records of the day become equal (hours and overtime): the worker's way copies his onto the boss's.
    route("POST", "/reconcile/handle", role = "boss") { c ->
        val b = c.body
        val bs = rows("records").filter { it.optInt("user_id") == b.optInt("user_id") && it.optString("work_date") == b.optString("work_date") && it.optString("source") == "boss" && selfOf(it) != null }
        val br = bs.firstOrNull { ownTeam(c, it.optInt("team_id")) != null } ?: return@route if (bs.isEmpty()) fail(404, "这天没有两边的记录") else notYours()
        val w = selfOf(br)!!
        val (from, to) = when (b.optString("way")) { "adopt_worker", "worker" -> w to br; "adopt_boss", "boss" -> br to w; else -> return@route fail(400, "不认识的处理方式") }
        to.put("hours", from.optDouble("hours")).put("ot", from.optDouble("ot", 0.0)); ok()
    }
    // Members with no record for IDLE_DAYS days this month: days since the last one, or null for none this month.
    route("GET", "/alerts", role = "boss") { c ->
        val tid = c.q("team_id").toIntOrNull() ?: 0; val td = today()
        ownTeam(c, tid) ?: return@route notYours()
        val idle = teamMembers(tid).mapNotNull { u ->
            val last = rows("records").filter { it.optInt("team_id") == tid && it.optInt("user_id") == u.optInt("id") && it.optString("work_date").let { d -> d.startsWith(td.take(8)) && d <= td } }
                .maxOfOrNull { it.optString("work_date") }
            val days = last?.let { ChronoUnit.DAYS.between(LocalDate.parse(it), LocalDate.parse(td)) }
            if (days != null && days < IDLE_DAYS) null
            else JSONObject().put("user_id", u.optInt("id")).put("name", u.optString("name")).put("days", days ?: JSONObject.NULL).put("last_date", last ?: "")
        }
        ok(JSONObject().put("conflicts", arr(conflicts(tid))).put("idle", arr(idle)))
    }
}
