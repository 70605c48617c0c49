/*
 * STUB SERVER: a stand-in for the app's backend, which is not to be had. An in-memory HTTP server
 * (com.sun.net.httpserver) on 127.0.0.1 that does the real work of every endpoint the app calls:
 * accounts, codes, tokens, teams, records, advances, wages, posts, chat, reports and logs. Every API
 * reply is {code, msg, data}; code 0 is success, 401 means no valid token, 403 no right (or "verify
 * your real name first"). The SMS gateway is not rebuilt: send-code puts its code in data.code.
 * The API lives under /api (point Api.BASE there), the update files under /app (Updater.META).
 * Run alone: java -cp <test class path> com.lordalix.worklog.stub.StubServerKt [port]
 *
 * Tables (rows are JSONObjects with an "id" from one sequence and a "created_at"):
 *  users {phone, password, name, role worker|boss|admin, status 1 normal|2 frozen|0 deleted,
 *         team_id (a worker's team, 0 none), day_hours (hours per work day, 8)}
 *  sites {name, boss_id}; teams {site_id, name, boss_id, invite_code, day_wage, day_hours}
 *  members {team_id, user_id}; records {user_id, team_id (0 = personal ledger), work_date, hours,
 *         ot, source self|boss}; advances {user_id, team_id, amount, advance_date, note,
 *         status pending|confirmed|rejected}; verifications {user_id, real_name, id_card, status
 *         pending|approved|rejected}; posts {user_id, author, title, amount, category, content,
 *         status pending|published|rejected|resolved, pinned 0|1, views, likes}; likes {post_id,
 *         user_id}; messages {team_id (0 between two users), from_id, to_id, body}; reports
 *         {message_id, reporter_id, reason}; and the tables each area file keeps for itself.
 */
package com.lordalix.worklog.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class Call(val method: String, val query: Map<String, String>, val body: JSONObject, val raw: ByteArray, val user: JSONObject?, val args: List<String>) {
    fun q(k: String) = query[k] ?: ""
    val uid get() = user?.optInt("id") ?: 0
    fun arg(i: Int) = args[i].toInt()
}

/** A reply that is not JSON: a file's bytes, or an HTTP error status. */
class Raw(val status: Int, val bytes: ByteArray, val type: String = "application/octet-stream")

class StubServer(port: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port get() = http.address.port
    val base get() = "http://127.0.0.1:$port"
    private class Route(val method: String, val re: Regex, val open: Boolean, val role: String?, val h: (Call) -> Any?)
    private val routes = mutableListOf<Route>()
    val tables = HashMap<String, MutableList<JSONObject>>()
    val tokens = HashMap<String, Int>()
    /** Uploaded bytes by key, e.g. "verify/<id>/front". */
    val files = HashMap<String, ByteArray>()
    private var seq = 0

    fun rows(t: String) = tables.getOrPut(t) { mutableListOf() }
    fun insert(t: String, o: JSONObject): JSONObject {
        o.put("id", ++seq); if (!o.has("created_at")) o.put("created_at", now()); rows(t).add(o); return o
    }
    fun find(t: String, id: Int) = rows(t).firstOrNull { it.optInt("id") == id }
    fun user(id: Int) = find("users", id)
    fun userByPhone(phone: String) = rows("users").firstOrNull { it.optString("phone") == phone && it.optInt("status") != 0 }
    fun verified(uid: Int) = rows("verifications").any { it.optInt("user_id") == uid && it.optString("status") == "approved" }
    /** The team tid if the caller is its boss, else null. */
    fun ownTeam(c: Call, tid: Int) = find("teams", tid)?.takeIf { it.optInt("boss_id") == c.uid }
    /** The live users who are members of team tid. */
    fun teamMembers(tid: Int) = rows("members").filter { it.optInt("team_id") == tid }
        .mapNotNull { m -> user(m.optInt("user_id"))?.takeIf { it.optInt("status") != 0 } }

    /** Registers a handler; {x} in the path is an argument. Routes need a token unless open. */
    fun route(method: String, path: String, open: Boolean = false, role: String? = null, h: (Call) -> Any?) {
        routes += Route(method, Regex(path.replace(Regex("\\{\\w+\\}"), "([^/]+)")), open, role, h)
    }

    init {
        insert("users", JSONObject().put("phone", ADMIN_PHONE).put("password", ADMIN_PASSWORD).put("name", "管理员")
            .put("role", "admin").put("status", 1).put("team_id", 0).put("day_hours", 8))
        accounts(); worker(); boss(); projects(); money(); admin(); board(); updates()
        http.createContext("/") { ex -> synchronized(this) { handle(ex) } }
    }

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath.removePrefix("/api")
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val raw = ex.requestBody.readBytes()
        val body = runCatching { JSONObject(String(raw, Charsets.UTF_8)) }.getOrElse { JSONObject() }
        val user = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            ?.let { user(it) }?.takeIf { it.optInt("status") == 1 }
        val out: Any? = try {
            var hit: Any? = fail(404, "没有这个接口：$path")
            for (r in routes) {
                val m = r.re.matchEntire(path) ?: continue
                if (r.method != ex.requestMethod) continue
                hit = when {
                    !r.open && user == null -> Raw(401, fail(401, "请先登录").toString().toByteArray(), "application/json")
                    r.role != null && user?.optString("role") != r.role -> fail(403, "没有权限")
                    else -> r.h(Call(ex.requestMethod, query, body, raw, user, m.groupValues.drop(1)))
                }
                break
            }
            hit
        } catch (e: Exception) { e.printStackTrace(); fail(500, "服务器出错：$e") }
        val reply = out as? Raw ?: Raw(200, (out ?: ok()).toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        ex.responseBody.use { it.write(reply.bytes) }
    }

    companion object {
        const val ADMIN_PHONE = "13800000000"
        const val ADMIN_PASSWORD = "admin123"
    }
}

fun ok(data: Any? = null): JSONObject = JSONObject().put("code", 0).put("msg", "ok").put("data", data ?: JSONObject.NULL)
fun fail(code: Int, msg: String): JSONObject = JSONObject().put("code", code).put("msg", msg)
fun notYours() = fail(403, "不是你的班组")
fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
fun today(): String = SimpleDateFormat("yyyy-MM-dd").format(Date())
fun arr(list: List<JSONObject>) = JSONArray(list)

fun main(args: Array<String>) {
    val s = StubServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("stub server: API at ${s.base}/api, update files at ${s.base}/app; admin ${StubServer.ADMIN_PHONE} / ${StubServer.ADMIN_PASSWORD}")
}
