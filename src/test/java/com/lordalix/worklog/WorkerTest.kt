/*
 * Robolectric tests that play scripted worker sessions through Launcher.play and check them in two
 * ways. Each script is Seed.login's steps followed by tap, type, hold and pick lines. The returned
 * transcript is searched for toasts and screen text. The rows left in the shared store Seed.s are
 * then checked. Users and teams are seeded in that store before each script runs, so the app sees
 * them from its first screen.
 */
package com.lordalix.worklog

import java.awt.image.BufferedImage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkerTest {
    private val s = Seed.s
    /**
     * Current month as yyyy-MM, so work dates seeded as "$m-05" fall in the month the app opens
     * on.
     */
    private val m = SimpleDateFormat("yyyy-MM").format(Date())
    /**
     * Filters on user_id only, not team_id, so personal and team records of u are both returned.
     */
    private fun recs(u: JSONObject) = s.rows("records").filter { it.optInt("user_id") == u.optInt("id") }
    private fun has(out: String, vararg t: String) = t.forEach { assertTrue("missing $it", out.contains(it)) }
    /**
     * Makes a boss and his team, sets the team's day_wage to 300 before u joins, and returns the
     * team object.
     */
    private fun team(u: JSONObject) = Seed.team(Seed.user("boss", "老板")).put("day_wage", 300).also { Seed.join(it, u) }

    /** Home without a team is the personal ledger; a day saved, bad hours refused, a day cleared; an advance there is kept at once. */
    @Test fun personalLedger() {
        val u = Seed.user("worker", "张三")
        // The three saves in a row try 8 hours, an empty field and 25 hours; the last block opens
        // a day again and saves it with an empty field.
        val out = Launcher.play(Seed.login(u) + """
            tap +
            type 1 8
            tap 确定
            tap +
            tap 确定
            tap +
            type 1 25
            tap 确定
            tap 加班 / 借支
            hold 8
            type 1 200
            tap 提交
            tap 返回
            tap 8
            type 1
            tap 确定""")
        has(out, "你还没加入班组", "toast: 已记 1 日 8.0 小时", "本月合计：8.0 工时 · 1 个工日", "toast: 工时要填数字", "toast: 工时要在 0 到 24 小时之间",
            "toast: 已记借支 200 元（个人账本）", "借支 200 元")
        // Even the 8-hour day saved above must leave no row in records.
        assertTrue(recs(u).isEmpty())
        // Without a team the advance is stored already confirmed; last picks u's newest advance.
        assertEquals("confirmed", s.rows("advances").last { it.optInt("user_id") == u.optInt("id") }.optString("status"))
    }

    /** In a team, home is the month view: hours with overtime, the sum card, an advance pending for the boss, money hidden. */
    @Test fun monthView() {
        val u = Seed.user("worker", "李四"); team(u)
        val out = Launcher.play(Seed.login(u) + """
            tap +
            type 1 10
            type 2 2
            tap 保存
            hold 10+2
            type 1 0
            tap 提交
            type 1 500
            tap 提交
            tap 隐藏金额""")
        // The 375 expected is 1.25 days at the day_wage of 300 set by team().
        has(out, "城南工地 · 木工班", "toast: 已记 01 日 10.0 小时", "本月 10 工时 · 出勤 1 天 · 合 1.25 个工", "工钱约 375 元",
            "toast: 借支金额要填大于 0 的数", "toast: 已报借支 500 元，等老板确认", "借支 500 元（500 元待老板确认）", "曝光台")
        // Only text after the last hide tap counts, so the wage shown earlier does not fail the
        // check.
        assertTrue(out.substringAfterLast("== tap 隐藏金额").let { it.contains("显示金额") && !it.contains("工钱约") })
        // In a team the same kind of advance waits as pending.
        assertEquals("pending", s.rows("advances").last { it.optInt("user_id") == u.optInt("id") }.optString("status"))
        // single() also proves the save made exactly one record; field 2's value is stored as ot.
        assertEquals(2.0, recs(u).single().optDouble("ot"), 0.0)
    }

    /** Joining unverified leads to the verify screen, whose form goes with both photos; the state then shows pending. */
    @Test fun verifyBeforeJoining() {
        val u = Seed.user("worker", "王五", verified = false); val t = Seed.team(Seed.user("boss", "老板"))
        // A 4×4 PNG file is picked as both ID photos; its byte length is compared with what the
        // store keeps.
        val png = File.createTempFile("idcard", ".png").also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
        val out = Launcher.play(Seed.login(u) + """
            tap 加入班组
            type 1 ${t.optString("invite_code")}
            tap 加入
            type 1 王五
            type 2 110101199001011234
            tap 提交审核
            tap 正面照
            pick $png
            tap 反面照
            pick $png
            tap 提交审核""")
        has(out, "toast: 先完成实名认证并通过审核", "还没实名认证", "toast: 姓名、身份证号、正反面照片都要有", "正面照 ✓ 已选", "toast: 已提交，等管理员审核", "已提交（王五），等管理员审核")
        val v = s.rows("verifications").last { it.optInt("user_id") == u.optInt("id") }
        // The back photo is kept under verify/<verification id>/back with all of the file's bytes.
        assertEquals(png.length().toInt(), s.files["verify/${v.optInt("id")}/back"]!!.size)
        // The user's team_id stays 0: the join did not happen.
        assertEquals(0, s.user(u.optInt("id"))!!.optInt("team_id"))
    }

    /** A wrong code shows the server's msg; the right one joins, moves the personal records in and opens attendance. */
    @Test fun joinTeam() {
        val u = Seed.user("worker", "赵六"); val t = Seed.team(Seed.user("boss", "老板"))
        // A personal record (team_id 0, source self) seeded before joining.
        s.insert("records", JSONObject().put("user_id", u.optInt("id")).put("team_id", 0).put("work_date", "$m-05").put("hours", 7.5).put("ot", 0).put("source", "self"))
        val out = Launcher.play(Seed.login(u) + """
            tap 加入班组
            type 1 NOPE
            tap 加入
            tap 加入班组
            type 1 ${t.optString("invite_code")}
            tap 加入""")
        has(out, "toast: 邀请码不对", "toast: 已加入班组", "我的考勤", "城南工地 木工班", "7.5 h", "自己记的")
        // single() shows the record was moved into the team, not copied.
        assertEquals(t.optInt("id"), recs(u).single().optInt("team_id"))
        assertTrue(s.teamMembers(t.optInt("id")).any { it.optInt("id") == u.optInt("id") })
    }

    /** Attendance lists the boss's and his own records; a day saved two ways; leaving keeps the records. */
    @Test fun attendanceAndLeave() {
        val u = Seed.user("worker", "孙七"); val t = team(u)
        // A boss record of 9 hours on day 03 of this month.
        s.insert("records", JSONObject().put("user_id", u.optInt("id")).put("team_id", t.optInt("id")).put("work_date", "$m-03").put("hours", 9).put("ot", 0).put("source", "boss"))
        val out = Launcher.play(Seed.login(u) + """
            tap 考勤
            tap +
            tap 记满工
            tap +
            type 1 6
            tap 保存
            tap 退出班组
            tap 退出""")
        has(out, "老板记的", "9.0 h", "toast: 已保存", "toast: 已保存 02 日 6.0 小时", "toast: 已退出", "你还没加入班组")
        // Day 01 at 8.0 comes from the full-day button, day 02 from the typed 6 hours, day 03 is
        // the boss's record; all remain after leaving.
        assertEquals(listOf("$m-01" to 8.0, "$m-02" to 6.0, "$m-03" to 9.0), recs(u).map { it.optString("work_date") to it.optDouble("hours") }.sortedBy { it.first })
        assertTrue(s.teamMembers(t.optInt("id")).none { it.optInt("id") == u.optInt("id") })
    }
}
