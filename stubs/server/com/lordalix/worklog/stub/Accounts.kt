// Stub server (see StubServer.kt): send-code, register, login, reset and set password, the session
// (/user/me), the login log and crash reports.
package com.lordalix.worklog.stub

import org.json.JSONObject

/** What the app keeps after login: token, who the user is and his current team. */
internal fun StubServer.session(u: JSONObject, token: String): JSONObject {
    val team = if (u.optString("role") == "boss") rows("teams").firstOrNull { it.optInt("boss_id") == u.optInt("id") } else find("teams", u.optInt("team_id"))
    return JSONObject().put("token", token).put("id", u.optInt("id")).put("name", u.optString("name")).put("phone", u.optString("phone"))
        .put("role", u.optString("role")).put("day_hours", u.optInt("day_hours", 8)).put("team_id", team?.optInt("id") ?: 0)
        .put("team_name", team?.optString("name") ?: "").put("site_name", team?.let { find("sites", it.optInt("site_id"))?.optString("name") } ?: "")
}

/** Checks and uses up the code last sent to phone; null when it is right. */
private fun StubServer.badCode(phone: String, code: String): String? {
    val c = rows("codes").lastOrNull { it.optString("phone") == phone } ?: return "先获取验证码"
    if (c.optLong("expires") < System.currentTimeMillis()) return "验证码已过期，请重新获取"
    if (c.optString("code") != code) return "验证码不对"
    rows("codes").remove(c); return null
}

private fun StubServer.issue(u: JSONObject): JSONObject {
    val token = java.util.UUID.randomUUID().toString().replace("-", "")
    tokens[token] = u.optInt("id"); return ok(session(u, token))
}

internal fun StubServer.accounts() {
    route("POST", "/auth/code", open = true) { c ->
        val phone = c.body.optString("phone")
        if (!phone.matches(Regex("1\\d{10}"))) return@route fail(400, "手机号格式不对")
        val code = (100000..999999).random().toString()
        rows("codes").add(JSONObject().put("phone", phone).put("code", code).put("expires", System.currentTimeMillis() + 5 * 60_000))
        ok(JSONObject().put("code", code))
    }
    route("POST", "/auth/register", open = true) { c ->
        val b = c.body; val phone = b.optString("phone"); val role = b.optString("role")
        if (role != "worker" && role != "boss") return@route fail(400, "身份只能是工人或老板")
        if (b.optString("password").length < 6) return@route fail(400, "密码至少 6 位")
        if (b.optString("name").isBlank()) return@route fail(400, "姓名要填")
        if (userByPhone(phone) != null) return@route fail(409, "这个手机号已经注册过了")
        badCode(phone, b.optString("code"))?.let { return@route fail(400, it) }
        issue(insert("users", JSONObject().put("phone", phone).put("password", b.optString("password")).put("name", b.optString("name"))
            .put("role", role).put("status", 1).put("team_id", 0).put("day_hours", 8)))
    }
    route("POST", "/auth/login", open = true) { c ->
        val phone = c.body.optString("phone"); val u = userByPhone(phone)
        val err = when {
            u == null -> "账号不存在"
            u.optInt("status") == 2 -> "账号已冻结，请联系管理员"
            c.body.has("code") -> badCode(phone, c.body.optString("code"))
            u.optString("password").isEmpty() || u.optString("password") != c.body.optString("password") -> "手机号或密码不对"
            else -> null
        }
        insert("login_logs", JSONObject().put("phone", phone).put("status", err ?: "登录成功"))
        if (err != null) fail(400, err) else issue(u!!)
    }
    route("POST", "/auth/reset", open = true) { c ->
        val u = userByPhone(c.body.optString("phone")) ?: return@route fail(404, "账号不存在")
        if (c.body.optString("password").length < 6) return@route fail(400, "密码至少 6 位")
        badCode(u.optString("phone"), c.body.optString("code"))?.let { return@route fail(400, it) }
        u.put("password", c.body.optString("password")); ok()
    }
    route("POST", "/user/password") { c ->
        if (c.body.optString("password").length < 6) return@route fail(400, "密码至少 6 位")
        c.user!!.put("password", c.body.optString("password")); ok()
    }
    route("GET", "/user/me") { c -> ok(session(c.user!!, "")) }
    route("POST", "/log/crash", open = true) { c -> insert("crashes", c.body); ok() }
}
