// Stub server (see StubServer.kt): a boss's projects (a site and a team with a random invite code),
// renaming and deleting them, each team's wage rule, and a user's hours per work day.
package com.lordalix.worklog.stub

import org.json.JSONObject

/** Row id of table t from the path, if the caller is its boss. */
private fun StubServer.own(t: String, c: Call) = find(t, c.arg(0))?.takeIf { it.optInt("boss_id") == c.uid }

private fun named(c: Call, then: (String) -> Any?) = c.body.optString("name").trim().let { if (it.isEmpty()) fail(400, "名称不能为空") else then(it) }

internal fun StubServer.projects() {
    route("POST", "/site", role = "boss") { c ->
        if (!verified(c.uid)) fail(403, "请先完成实名认证")
        else named(c) { ok(JSONObject().put("id", insert("sites", JSONObject().put("name", it).put("boss_id", c.uid)).optInt("id"))) }
    }
    route("POST", "/team", role = "boss") { c ->
        val site = find("sites", c.body.optInt("site_id"))?.takeIf { it.optInt("boss_id") == c.uid } ?: return@route fail(404, "没有这个工地")
        named(c) { name ->
            var code: String
            do code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("") while (rows("teams").any { it.optString("invite_code") == code })
            val t = insert("teams", JSONObject().put("site_id", site.optInt("id")).put("name", name).put("boss_id", c.uid).put("invite_code", code).put("day_wage", 0).put("day_hours", 8))
            ok(JSONObject().put("id", t.optInt("id")).put("invite_code", code))
        }
    }
    route("GET", "/team/mine", role = "boss") { c ->
        ok(arr(rows("teams").filter { it.optInt("boss_id") == c.uid }.map { t ->
            JSONObject().put("id", t.optInt("id")).put("name", t.optString("name")).put("site_id", t.optInt("site_id"))
                .put("site_name", find("sites", t.optInt("site_id"))?.optString("name") ?: "").put("member_count", teamMembers(t.optInt("id")).size)
                .put("invite_code", t.optString("invite_code"))
        }))
    }
    route("PUT", "/site/{id}") { c -> val s = own("sites", c) ?: return@route fail(403, "不是你的工地"); named(c) { s.put("name", it); ok() } }
    route("PUT", "/team/{tid}") { c -> val t = own("teams", c) ?: return@route notYours(); named(c) { t.put("name", it); ok() } }
    route("DELETE", "/team/{tid}") { c ->
        val t = own("teams", c) ?: return@route notYours(); val tid = t.optInt("id"); val sid = t.optInt("site_id")
        // Its members leave; their records and advances stay. A site left with no team goes too.
        rows("members").removeIf { it.optInt("team_id") == tid }
        rows("users").filter { it.optInt("team_id") == tid }.forEach { it.put("team_id", 0) }
        rows("teams").remove(t)
        if (rows("teams").none { it.optInt("site_id") == sid }) rows("sites").removeIf { it.optInt("id") == sid }
        ok()
    }
    // The rule: the daily wage and the hours that make one work day; members may read it.
    route("GET", "/team/{tid}/rule") { c ->
        val t = find("teams", c.arg(0))?.takeIf { it.optInt("boss_id") == c.uid || c.user!!.optInt("team_id") == it.optInt("id") } ?: return@route notYours()
        ok(JSONObject().put("day_wage", t.optDouble("day_wage", 0.0)).put("day_hours", t.optInt("day_hours", 8)))
    }
    route("POST", "/team/{tid}/rule") { c ->
        val t = own("teams", c) ?: return@route notYours()
        val w = c.body.optDouble("day_wage", 0.0); val h = c.body.optInt("day_hours")
        if (!(w > 0) || h !in 1..24) fail(400, "日工资要大于 0，小时数在 1 到 24 之间") else { t.put("day_wage", w).put("day_hours", h); ok() }
    }
    route("POST", "/user/day_hours") { c ->
        val h = c.body.optInt("day_hours")
        if (h !in 1..24) fail(400, "小时数在 1 到 24 之间") else { c.user!!.put("day_hours", h); ok() }
    }
}
