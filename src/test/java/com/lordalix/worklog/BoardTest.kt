package com.lordalix.worklog

import com.lordalix.worklog.stub.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BoardTest {
    private val admin = "type 1 ${StubServer.ADMIN_PHONE}\ntype 2 ${StubServer.ADMIN_PASSWORD}\ntap 登录\n"
    private fun after(out: String, step: String) = out.substringAfterLast("== $step\n").substringBefore("\n== ")

    @Test fun postThenApproveThenItShowsPinnedAndLikesToggle() {
        val s = Seed.s; s.rows("posts").clear()
        val w = Seed.user("worker", "王五")
        var out = Launcher.play(Seed.login(w) + "tap 曝光台\ntap 我要曝光\ntype 1 东郊工地欠薪\ntap 提交\ntype 2 3000\ntype 4 包工头跑路，欠三个月\ntap 提交")
        assertTrue(out, out.contains("toast: 标题和经过都要填") && out.contains("还没有公开的曝光\ntoast: 已提交，管理员审核通过后公开"))
        val mine = s.rows("posts").single()
        val other = s.insert("posts", JSONObject().put("user_id", w.optInt("id")).put("author", "王五").put("title", "西站欠材料款").put("content", "欠款")
            .put("status", "pending").put("pinned", 0).put("views", 0).put("likes", 0))
        // the admin's board from his console; pending newest first: 驳回 hits the other post, then 通过 this one
        out = Launcher.play("restart\n" + admin + "tap 曝光审核\ntap 进入曝光台审核\ntap 驳回\ntap 通过\ntap 置顶")
        assertTrue(out, out.contains("toast: 已驳回") && out.contains("toast: 已通过") && out.contains("【置顶】东郊工地欠薪\n欠 3000 · 未分类 · 王五 · 围观 0\n♡ 0\n取消置顶"))
        assertEquals(listOf("published", "1", "rejected"), listOf(mine.optString("status"), mine.optString("pinned"), other.optString("status")))
        s.insert("posts", JSONObject(other.toString()).put("title", "北站欠薪").put("status", "published"))
        out = Launcher.play("restart\n" + Seed.login(w) + "tap 曝光台\ntap 东郊工地欠薪\nback\ntap ♡ 0\ntap ♥ 1")
        assertTrue(out, after(out, "tap 东郊工地欠薪").contains("东郊工地欠薪\n欠 3000 ·  · 王五 · 围观 1  包工头跑路") && !out.contains("西站") && out.indexOf("【置顶】东郊") < out.indexOf("北站欠薪"))
        assertTrue(out, after(out, "tap ♡ 0").contains("♥ 1") && after(out, "tap ♥ 1").contains("♡ 0") && mine.optInt("likes") == 0)
        // the worker's month view in a team shows the hot posts; a like there reloads the feed
        Seed.join(Seed.team(Seed.user("boss", "老板")), w)
        out = Launcher.play("restart\n" + Seed.login(w) + "tap ♡ 0")
        assertTrue(out, after(out, "tap 登录").contains("曝光台 · 火爆内容\n东郊工地欠薪\n置顶") && after(out, "tap ♡ 0").contains("东郊工地欠薪\n置顶\n欠 3000 · 围观 1\n♥ 1"))
    }

    @Test fun teamChatAndPairChatSendListAndReportReachesTheAdmin() {
        val boss = Seed.user("boss", "老李"); val t = Seed.team(boss); val w = Seed.user("worker", "小王"); Seed.join(t, w)
        var out = Launcher.play(Seed.login(boss) + "tap 聊天\ntap 发送\ntype 1 明天七点开工\ntap 发送")
        assertTrue(out, out.contains("toast: 消息不能为空") && out.contains(Regex("老李　\\d\\d-\\d\\d \\d\\d:\\d\\d\n明天七点开工\n\\[说点什么] \n")))
        out = Launcher.play("restart\n" + Seed.login(Seed.user("worker", "老赵")) + "tap 聊天")
        assertTrue(out, out.trimEnd().endsWith("还没有加入班组，没有群聊\n[说点什么] \n发送\n刷新"))
        out = Launcher.play("restart\n" + Seed.login(w) + "tap 聊天\ntap 明天七点开工\ntype 1 私聊你好\ntap 发送\nback\ntap 刷新\nhold 明天七点开工\ntap 举报\ntype 1 辱骂\ntap 举报")
        assertTrue(out, after(out, "tap 发送").contains("和 老李 聊天") && after(out, "tap 发送").contains(Regex("小王　.*\n私聊你好\n")))
        assertTrue(out, !after(out, "tap 刷新").contains("私聊你好") && out.contains("老李：明天七点开工"))
        assertTrue(out, out.contains("toast: 请写举报原因") && out.contains("toast: 已举报，管理员会处理"))
        out = Launcher.play("restart\n" + admin + "tap 聊天举报")
        assertTrue(out, after(out, "tap 聊天举报").contains("举报人 小王（${w.optString("phone")}）\n原因：辱骂\n消息：明天七点开工"))
    }
}
