package com.lordalix.worklog

import com.lordalix.worklog.stub.StubServer
import org.json.JSONObject

/** Test data put straight into the stub server, so that a test plays only the job it is about. */
object Seed {
    private var n = 0
    val s: StubServer get() = Launcher.server

    /** A user with password "secret1" and a phone of his own; verified = an approved verification. */
    fun user(role: String, name: String, verified: Boolean = true): JSONObject {
        val u = s.insert("users", JSONObject().put("phone", "1370000%04d".format(++n)).put("password", "secret1").put("name", name)
            .put("role", role).put("status", 1).put("team_id", 0).put("day_hours", 8))
        if (verified) s.insert("verifications", JSONObject().put("user_id", u.optInt("id")).put("real_name", name).put("id_card", "110101199001011234").put("status", "approved"))
        return u
    }

    /** A site and a team of the boss, with invite code "INV<id>". */
    fun team(boss: JSONObject, site: String = "城南工地", name: String = "木工班"): JSONObject {
        val st = s.insert("sites", JSONObject().put("name", site).put("boss_id", boss.optInt("id")))
        val t = s.insert("teams", JSONObject().put("site_id", st.optInt("id")).put("name", name).put("boss_id", boss.optInt("id")).put("day_wage", 0).put("day_hours", 8))
        return t.put("invite_code", "INV" + t.optInt("id"))
    }

    fun join(t: JSONObject, u: JSONObject) {
        s.insert("members", JSONObject().put("team_id", t.optInt("id")).put("user_id", u.optInt("id"))); u.put("team_id", t.optInt("id"))
    }

    /** Steps that log u in from the login screen. */
    fun login(u: JSONObject) = "type 1 ${u.optString("phone")}\ntype 2 secret1\ntap 登录\n"
}
