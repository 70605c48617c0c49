package com.lordalix.worklog

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.lordalix.worklog.stub.StubServer
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BoardTest {
    private fun token(u: JSONObject) = ("board" + u.optInt("id")).also { Seed.s.tokens[it] = u.optInt("id") }

    /** Plays steps as u (a session in the prefs), over MainActivity with open(main) run as it is created: the entries live in other screens. */
    private fun play(u: JSONObject, open: (MainActivity) -> Unit, steps: String, team: Int = u.optInt("team_id")): String {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("worklog", 0).edit().clear().putString("token", token(u)).putInt("uid", u.optInt("id"))
            .putString("role", u.optString("role")).putInt("team_id", team).putString("team_name", "木工班").commit()
        val cb = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) { if (a is MainActivity) open(a) }
            override fun onActivityStarted(a: Activity) {}; override fun onActivityResumed(a: Activity) {}; override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}; override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}; override fun onActivityDestroyed(a: Activity) {}
        }
        app.registerActivityLifecycleCallbacks(cb)
        try { return Launcher.play(steps) } finally { app.unregisterActivityLifecycleCallbacks(cb) }
    }

    @Test fun postThenApproveThenItShowsPinnedAndLikeToggles() {
        val s = Seed.s; s.rows("posts").clear()
        val w = Seed.user("worker", "王五"); val admin = s.userByPhone(StubServer.ADMIN_PHONE)!!
        val expose: (MainActivity) -> Unit = { PersonalOpenExposeAction(it)() }
        var out = play(w, expose, "tap 我要曝光\ntype 1 东郊工地欠薪\ntap 提交\ntype 2 3000\ntype 4 包工头跑路，欠三个月\ntap 提交")
        assertTrue(out, out.contains("toast: 标题和经过都要填") && out.contains("toast: 已提交，管理员审核通过后公开") && out.contains("还没有公开的曝光\ntoast: 已提交"))
        val mine = s.rows("posts").single()
        val other = s.insert("posts", JSONObject().put("user_id", w.optInt("id")).put("author", "王五").put("title", "西站欠材料款").put("content", "欠款")
            .put("status", "pending").put("pinned", 0).put("views", 0).put("likes", 0))
        // Pending newest first: 驳回 hits the other post, then 通过 this one, whose pin button is the only one.
        out = play(admin, expose, "tap 驳回\ntap 通过\ntap 置顶")
        assertTrue(out, out.contains("toast: 已驳回") && out.contains("toast: 已通过") && out.contains("【置顶】东郊工地欠薪\n欠 3000 · 未分类 · 王五 · 围观 0\n♡ 0\n取消置顶"))
        assertEquals(listOf("published", "1", "rejected"), listOf(mine.optString("status"), mine.optString("pinned"), other.optString("status")))
        s.insert("posts", JSONObject(other.toString()).put("title", "北站欠薪").put("status", "published"))
        out = play(w, expose, "tap 东郊工地欠薪\nback\ntap ♡ 0\ntap ♥ 1")
        assertTrue(out, out.contains("== tap 东郊工地欠薪\n东郊工地欠薪\n欠 3000 · ") && out.contains("围观 1") && out.contains("包工头跑路") && !out.contains("西站") && out.indexOf("【置顶】东郊") < out.indexOf("北站欠薪"))
        assertTrue(out, out.substringAfter("== tap ♡ 0").contains("♥ 1") && out.substringAfter("== tap ♥ 1").contains("♡ 0") && mine.optInt("likes") == 0)
    }

    @Test fun teamChatAndPairChatSendListAndReportReachesTheAdmin() {
        val s = Seed.s; val boss = Seed.user("boss", "老李"); val t = Seed.team(boss); val w = Seed.user("worker", "小王"); Seed.join(t, w); val loner = Seed.user("worker", "老赵")
        var out = play(boss, { PersonalStartChatAction(it)() }, "tap 发送\ntype 1 明天七点开工\ntap 发送", team = t.optInt("id"))
        assertTrue(out, out.contains("toast: 消息不能为空") && out.contains(Regex("老李　\\d\\d-\\d\\d \\d\\d:\\d\\d\n明天七点开工\n\\[说点什么] \n")))
        out = play(loner, { PersonalStartChatAction(it)() }, "tap 刷新")
        assertTrue(out, out.trimEnd().endsWith("还没有加入班组，没有群聊\n[说点什么] \n发送\n刷新"))
        out = play(loner, { ChatActivity.start(it, w.optInt("id"), "小王") }, "type 1 私聊你好\ntap 发送")
        assertTrue(out, out.contains("和 小王 聊天") && out.contains(Regex("老赵　.*\n私聊你好\n")))
        out = play(w, { PersonalStartChatAction(it)() }, "hold 明天七点开工\ntap 举报\ntype 1 辱骂\ntap 举报")
        assertTrue(out, !out.contains("私聊你好"))
        assertTrue(out, out.contains("老李：明天七点开工") && out.contains("toast: 请写举报原因") && out.contains("toast: 已举报，管理员会处理"))
        val c = URL(s.base + "/api/manage/reports").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer " + token(s.userByPhone(StubServer.ADMIN_PHONE)!!))
        val r = JSONObject(c.inputStream.readBytes().decodeToString()).getJSONObject("data").getJSONArray("list").getJSONObject(0)
        assertEquals("小王 ${w.optString("phone")} 辱骂 明天七点开工", listOf("reporter", "phone", "reason", "body").joinToString(" ") { r.optString(it) })
    }
}
