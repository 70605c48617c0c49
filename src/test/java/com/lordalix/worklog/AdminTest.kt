package com.lordalix.worklog

import com.lordalix.worklog.stub.StubServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminTest {
    private val s get() = Seed.s
    private val admin get() = s.userByPhone(StubServer.ADMIN_PHONE)!!

    /** Plays steps as the admin: his home is the console. */
    private fun play(steps: String) = Launcher.play("restart\ntype 1 ${StubServer.ADMIN_PHONE}\ntype 2 ${StubServer.ADMIN_PASSWORD}\ntap 登录\n$steps")

    private fun http(u: JSONObject, m: String, p: String) = (URL(s.base + "/api" + p).openConnection() as HttpURLConnection).apply {
        s.tokens["adm" + u.optInt("id")] = u.optInt("id"); requestMethod = m; setRequestProperty("Authorization", "Bearer adm" + u.optInt("id"))
    }
    private fun json(u: JSONObject, m: String, p: String) = JSONObject(http(u, m, p).inputStream.readBytes().decodeToString())

    @Test fun consoleThenApproveAVerification() {
        val w = Seed.user("worker", "周实名", verified = false)
        val v = s.insert("verifications", JSONObject().put("user_id", w.optInt("id")).put("real_name", "周实名").put("id_card", "3301X").put("status", "pending"))
        s.files["verify/${v.optInt("id")}/front"] = byteArrayOf(1, 2, 3)
        val n = s.rows("verifications").count { it.optString("status") == "pending" }
        val out = play("tap 实名审核\ntap 通过\ntap ‹ 返回")
        assertTrue(out, out.contains(Regex("管理后台\n\\d+\n用户\n$n\n待审实名\n\\d+\n工地\n\\d+\n待审曝光\n实名审核 ›\n用户管理 ›")) && out.contains("\n${n - 1}\n待审实名"))
        assertTrue(out, out.contains("周实名　工人\n待审核\n3301X　${w.optString("phone")}\n通过\n驳回\n") && out.contains("toast: 已通过\n") && s.verified(w.optInt("id")))
        val photo = "/manage/verify/${v.optInt("id")}/photo?side="
        assertEquals(3, http(admin, "GET", photo + "front").inputStream.readBytes().size); assertEquals(404, http(admin, "GET", photo + "back").responseCode)
    }

    /** An error status with no body (a missing ID photo) still answers the caller: as code 500, or as the status and "". */
    @Test fun anErrorStatusWithNoBodyStillAnswers() {
        s.tokens["adm0"] = admin.optInt("id"); Api.token = "adm0"; val got = LinkedBlockingQueue<String>()
        Api.get("/manage/verify/0/photo?side=back") { got.add(it.optInt("code").toString()) }
        Api.textGet("/manage/verify/0/photo?side=back") { code, text -> got.add("$code:$text") }
        val answers = setOf(got.poll(5, SECONDS), got.poll(5, SECONDS)); Api.token = ""
        assertEquals(setOf("500", "404:"), answers)
    }

    @Test fun freezeThenDeleteAWorker() {
        val boss = Seed.user("boss", "吴老板"); val t = Seed.team(boss); val w = Seed.user("worker", "郑冻结"); Seed.join(t, w)
        s.insert("records", JSONObject().put("user_id", w.optInt("id")))
        var out = play("tap 用户管理\ntap 冻结\nrestart\n" + Seed.login(w))
        assertTrue(out, out.contains("郑冻结（${w.optString("phone")}）\n已冻结\n工人　日单价 0　日工时 8　已实名\n解冻\n删除账号") && out.contains("toast: 已冻结") && out.contains("toast: 账号已冻结，请联系管理员"))
        out = play("tap 用户管理\ntap 删除账号\ntap 删除\nrestart\n" + Seed.login(w))
        assertTrue(out, out.contains("删除 郑冻结 的账号？\n删除后不能再登录，记工记录保留。\n郑冻结\n老板 吴老板　记工 1 条\n") && out.contains("toast: 账号不存在")) // frozen: no deleted mark
        assertTrue(out, out.substringAfter("== tap 删除\n").substringBefore("toast: 已删除").let { it.contains("吴老板") && !it.contains("郑冻结") })
    }

    @Test fun exposeReportsCrashesAndLogins() {
        s.rows("posts").clear(); s.rows("crashes").clear()
        fun post(title: String, st: String) = s.insert("posts", JSONObject().put("title", title).put("status", st).put("pinned", 0))
        val p = post("南站欠薪", "pending"); val q = post("北桥欠薪", "published")
        val m = s.insert("messages", JSONObject().put("body", "骂人的话"))
        s.insert("reports", JSONObject().put("message_id", m.optInt("id")).put("reporter_id", admin.optInt("id")).put("reason", "辱骂"))
        s.insert("crashes", JSONObject().put("model", "P30").put("sdk", 29).put("stage", "bossTable").put("stack", "NPE"))
        val out = play("tap 曝光审核\ntap 通过\ntap 置顶\ntap ‹ 返回\ntap 聊天举报\ntap 删除这条消息\ntap ‹ 返回\ntap 崩溃日志\ntap 清空\ntap ‹ 返回\ntap 登录日志")
        assertTrue(out, out.contains("南站欠薪\n待审核\n　　赞 0　阅 0\n通过\n驳回\n置顶\n北桥欠薪\n已公开\n　　赞 0　阅 0\n置顶\n待审核 1 条　已公开 1 条"))
        assertTrue(out, out.contains("toast: 已通过") && out.contains("没有待审核的曝光\n北桥欠薪\n") && out.contains("取消置顶\n南站欠薪\n已公开") && out.contains("toast: 已置顶：北桥欠薪"))
        assertEquals("published 1", p.optString("status") + " " + q.optInt("pinned"))
        assertTrue(out, out.contains("举报人 管理员（${StubServer.ADMIN_PHONE}）\n原因：辱骂\n消息：骂人的话\n删除这条消息") && out.contains("没有待处理的举报\ntoast: 已删除") && s.find("messages", m.optInt("id")) == null)
        assertTrue(out, out.contains(Regex("P30　安卓29　\\d{4}-.{11}\n最后一步：bossTable\nNPE")) && out.contains("toast: 已清空") && s.rows("crashes").isEmpty())
        assertTrue(out, out.contains("登录日志\n${StubServer.ADMIN_PHONE}　登录成功　"))
    }

    @Test fun onlyTheAdminNeverABossOrHimself() {
        val boss = Seed.user("boss", "陈老板"); val w = Seed.user("worker", "钱工")
        assertEquals(403, json(w, "POST", "/manage/users/${w.optInt("id")}/delete").optInt("code"))
        assertEquals("班组长账号不能删除", json(admin, "POST", "/manage/users/${boss.optInt("id")}/delete").optString("msg"))
        assertEquals("不能改自己的账号", json(admin, "POST", "/manage/users/${admin.optInt("id")}/delete").optString("msg"))
    }
}
