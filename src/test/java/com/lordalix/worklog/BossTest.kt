/*
 * Robolectric tests of the boss's screens. Each test seeds users, a team, records and advances
 * straight into the stub server through Seed. It then plays a login and UI steps through Launcher
 * and checks both the printed transcript and the server rows. after cuts the transcript down to
 * what one step printed, and bossRec reads back the records that the boss's screens wrote for a
 * worker. Seeded objects are read again after the run, so those checks expect the server's later
 * changes to show in the same objects.
 */
package com.lordalix.worklog

import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BossTest {
    /**
     * Records and advances are dated in the current month, as yyyy-MM, and the assertions build
     * their expected dates from the same value.
     */
    private val m = SimpleDateFormat("yyyy-MM").format(Date())
    private val s get() = Seed.s
    /**
     * Adds one record on day d of that month; ot is put only when given, so a record made without
     * it has no ot key at all.
     */
    private fun rec(t: JSONObject, u: JSONObject, d: String, h: Double, src: String, ot: Double? = null) = s.insert("records", JSONObject()
        .put("user_id", u.optInt("id")).put("team_id", t.optInt("id")).put("work_date", "$m-$d").put("hours", h).put("source", src).apply { if (ot != null) put("ot", ot) })
    /**
     * Adds a pending advance of 300 dated the 2nd, which the home screen counts as one advance
     * awaiting confirmation.
     */
    private fun adv(t: JSONObject, u: JSONObject) = s.insert("advances", JSONObject().put("user_id", u.optInt("id")).put("team_id", t.optInt("id"))
        .put("amount", 300.0).put("advance_date", "$m-02").put("note", "").put("status", "pending"))
    /** What the last such step printed. */
    private fun after(out: String, step: String) = out.substringAfterLast("== $step\n").substringBefore("\n== ")
    private fun bossRec(u: JSONObject) = s.rows("records").filter { it.optInt("user_id") == u.optInt("id") && it.optString("source") == "boss" }

    @Test fun homeGridAndCellDialog() {
        val b = Seed.user("boss", "王老板"); val t = Seed.team(b); val w = Seed.user("worker", "张三"); Seed.join(t, w)
        rec(t, w, "01", 6.5, "self"); rec(t, w, "02", 9.0, "boss", 2.0); rec(t, w, "02", 7.0, "self"); val a = adv(t, w)
        // The first type 1 has nothing after the box number, so it empties the hours box and the
        // save fails with the number toast; the second save carries 10 hours and 1.5 overtime,
        // shown in the cell as 10+1.5.
        val out = Launcher.play(Seed.login(b) + "tap 6.5\ntype 1\ntap 保存\ntype 1 10\ntype 2 1.5\ntap 保存\ntap 9+2\ntap 确认借支\n")
        // the boss's 9 h with his 2 h overtime win over the worker's own 7 h; the advance marks the cell
        val home = after(out, "tap 登录")
        assertTrue(out, listOf("城南工地 · 木工班", "批量记工", "曝光台", "借支待确认 1 笔", "6.5\n", "9+2 备").all { home.contains(it) })
        assertTrue(out, out.contains("toast: 请填工时（数字）") && out.contains("toast: 已保存（含加班 1.5 小时）"))
        assertTrue(out, after(out, "tap 保存").contains("10+1.5\n") && bossRec(w).any { it.optString("work_date") == "$m-01" && it.optDouble("ot") == 1.5 })
        assertTrue(out, after(out, "tap 9+2").contains("借支 ¥300　待确认"))
        assertTrue(out, after(out, "tap 确认借支").contains("toast: 已确认") && !after(out, "tap 确认借支").contains("借支待确认"))
        // a was returned by insert before the run, so this check expects the confirmation to show
        // in that same object.
        assertEquals("confirmed", a.optString("status"))
        // a boss without a project is sent to the project screen
        assertFalse(Launcher.play("restart\n" + Seed.login(Seed.user("boss", "新老板"))).contains("批量记工"))
    }

    @Test fun pendingAdvancesAndMoveOut() {
        val b = Seed.user("boss", "赵老板"); val t = Seed.team(b); val w = Seed.user("worker", "钱二"); Seed.join(t, w)
        rec(t, w, "03", 8.0, "self"); val a = adv(t, w)
        // hold 钱二 long-presses the worker's row, which is where 移出 is offered.
        val out = Launcher.play(Seed.login(b) + "tap 借支待确认\ntap 驳回\ntap 完成\nhold 钱二\ntap 移出\n")
        assertTrue(out, after(out, "tap 借支待确认").contains("钱二 2日 ¥300") && after(out, "tap 驳回").contains("已驳回"))
        assertEquals("rejected", a.optString("status"))
        assertFalse(out, after(out, "tap 完成").contains("借支待确认"))
        assertTrue(out, after(out, "tap 移出").contains("toast: 已移出") && !after(out, "tap 移出").contains("钱二"))
        // Moving out drops the membership row and clears the worker's team_id.
        assertTrue(s.rows("members").none { it.optInt("user_id") == w.optInt("id") } && w.optInt("team_id") == 0)
        // The worker's one self record, dated the 3rd, is kept after the move.
        assertEquals(1, s.rows("records").count { it.optInt("user_id") == w.optInt("id") })
    }

    @Test fun addWorkersAndBatchRecord() {
        val b = Seed.user("boss", "孙老板"); val t = Seed.team(b); val w = Seed.user("worker", "周五"); Seed.join(t, w)
        val p = Seed.user("worker", "吴六")
        // The first 添加 has an empty name box and gets the 请填姓名 toast; 郑七 is then added by name
        // only, and 吴六 by name plus the phone of his existing account.
        val out = Launcher.play(Seed.login(b) + "tap 点这里添加工人姓名\ntap 添加\ntype 1 郑七\ntap 添加\n" +
            "tap ＋ 添加\ntype 1 吴六\ntype 2 ${p.optString("phone")}\ntap 添加\ntap 批量记工\ntap 8 小时\ntype 1 5\ntap 确定\ntap 提交\n")
        assertTrue(out, out.contains("toast: 请填姓名") && out.contains("toast: 已添加：郑七") && out.contains("toast: 已添加：吴六"))
        // 郑七 gets a user without an account; 吴六 joins with his own
        val z = s.rows("users").last { it.optString("name") == "郑七" }
        assertTrue(z.optString("phone").isEmpty() && z.optString("password").isEmpty() && z.optString("role") == "worker")
        assertEquals(t.optInt("id"), p.optInt("team_id"))
        // Three members, 周五, 郑七 and 吴六, each start at 8 hours, so splitting on 8 小时 gives four
        // pieces; tapping the first one and typing 5 changes 周五 alone.
        assertTrue(out, after(out, "tap 批量记工").split("8 小时").size == 4 && after(out, "tap 确定").contains("5 小时"))
        assertTrue(out, out.contains("toast: 已提交 3 人"))
        // Only 周五's row was changed, so he is saved with 5 hours and 吴六 with the default 8.
        assertEquals(listOf(5.0), bossRec(w).map { it.optDouble("hours") })
        assertEquals(listOf(8.0), bossRec(p).map { it.optDouble("hours") })
    }
}
