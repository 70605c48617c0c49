/*
 * Robolectric tests of the pay screens. Each test seeds a boss, a team paying 300 a work and one
 * worker, adds records and advances in the stub server, plays steps through Launcher and checks
 * the printed totals. One work is 8 hours. Pay is hours / 8 × 300, minus confirmed advances, and
 * the traces below follow those numbers.
 */
package com.lordalix.worklog

import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoneyTest {
    private val m = SimpleDateFormat("yyyy-MM").format(Date())
    private val s get() = Seed.s
    /**
     * A two-character d is a day of the current month and anything longer is a full date; ot is
     * always stored, as 0.0 unless given.
     */
    private fun rec(t: JSONObject, u: JSONObject, d: String, h: Double, src: String, ot: Double = 0.0) = s.insert("records", JSONObject()
        .put("user_id", u.optInt("id")).put("team_id", t.optInt("id")).put("work_date", if (d.length == 2) "$m-$d" else d).put("hours", h).put("source", src).put("ot", ot))
    private fun adv(t: JSONObject, u: JSONObject, a: Double, st: String) = s.insert("advances", JSONObject().put("user_id", u.optInt("id"))
        .put("team_id", t.optInt("id")).put("amount", a).put("advance_date", "$m-02").put("note", "").put("status", st))
    private fun after(out: String, step: String) = out.substringAfterLast("== $step\n").substringBefore("\n== ")
    private fun setup(): Triple<JSONObject, JSONObject, JSONObject> {
        // day_wage is put on the object that insert returned, and the screens then show 300.00 a
        // work, so the test expects that object to be the stored team.
        val b = Seed.user("boss", "王老板"); val t = Seed.team(b).put("day_wage", 300.0); val w = Seed.user("worker", "张三"); Seed.join(t, w)
        return Triple(b, t, w)
    }

    @Test fun moneyAdvanceAndSettle() {
        val (b, t, w) = setup()
        // the boss's 10 h + 2 h overtime win over the worker's own 8 h; the worker's 4 h stand alone: 16 h = 2 work days
        rec(t, w, "01", 8.0, "self"); rec(t, w, "01", 10.0, "boss", 2.0); rec(t, w, "02", 4.0, "self")
        // Only the confirmed 200 counts; the pending 100 and the rejected 50 leave pay alone.
        adv(t, w, 200.0, "confirmed"); adv(t, w, 100.0, "pending"); adv(t, w, 50.0, "rejected")
        // The first 记上 has no amount and gets the toast; the second records 150, with the note 买工具
        // in box 3.
        val out = Launcher.play(Seed.login(b) + "tap 工钱\ntap 记一笔借支\ntap 记上\ntype 1 150\ntype 3 买工具\ntap 记上\ntap 返回\n" +
            "tap 手动改本月结算\ntap 保存\ntype 1 3\ntype 2 1000\ntype 3 包干\ntap 保存\ntap 改结算\ntap 撤销")
        // 16 h / 8 = 2.0 works × 300 = 600.00, and minus the confirmed 200 that leaves 400.00 to
        // pay; no statement has been confirmed yet, so receipts read 0 / 1.
        assertTrue(out, after(out, "tap 工钱").contains("工时 16.0 · 工钱 600.00 · 借支 200.00 · 实发 400.00\n已核对回执 0 / 1 人\n张三\n400.00 元\n工时 16.0 · 工日 2.0 · 一个工 8.0 小时/300.00 元"))
        assertTrue(out, out.contains("toast: 请填借支金额（大于 0）") && after(out, "tap 记一笔借支").contains("待确认，不算进工钱"))
        assertTrue(out, after(out, "tap 记上").contains("toast: 已记录") && after(out, "tap 记上").contains("－150.0 元\n买工具"))
        // An advance that the boss records himself is stored as confirmed at once.
        assertEquals("confirmed", s.rows("advances").last().optString("status"))
        // Advances are now 200 + 150 = 350, so pay falls to 600 − 350 = 250.
        assertTrue(out, after(out, "tap 返回").contains("借支 350.00 · 实发 250.00"))
        // The first 保存 has empty boxes and gets the numbers toast; the second saves 3 works for
        // 1000 with the note 包干.
        assertTrue(out, after(out, "tap 保存").contains("toast: 已按手工结算") && out.contains("toast: 工日和工钱都要填数字"))
        // The manual 1000 replaces the computed 600, so 1000 − 350 = 650 is paid, and the note
        // still cites the computed 600.00.
        assertTrue(out, after(out, "tap 保存").contains("650.00 元\n工时 16.0 · 工日 3.0 · 一个工 8.0 小时/300.00 元\n老板已手工结算：3.0 个工 / 1000.00 元 · 包干（自动算的是 600.00 元）"))
        // Undoing returns to the computed 250.00 and removes the manual-settlement line.
        assertTrue(out, after(out, "tap 撤销").contains("toast: 已撤销，恢复自动计算") && after(out, "tap 撤销").contains("250.00 元") && !after(out, "tap 撤销").contains("手工结算："))
    }

    @Test fun statementSentAndConfirmed() {
        // 12 h / 8 = 1.5 works × 300 = 450.00, with no advances.
        val (b, t, w) = setup(); rec(t, w, "03", 12.0, "boss")
        val sent = Launcher.play(Seed.login(b) + "tap 工钱\ntap 发对账单给他核对\ntap 发送")
        assertTrue(sent, sent.contains("toast: 已发给 张三") && after(sent, "tap 发送").contains("工人还没核对"))
        // restart clears the app's preferences before the worker logs in and confirms the
        // statement.
        val out = Launcher.play("restart\n" + Seed.login(w) + "tap 核对无误")
        assertTrue(out, after(out, "tap 登录").contains("$m 对账单 · 木工班\n工时 12.0 · 工日 1.5 · 工钱 450.00\n借支 0.00 · 实发 450.00 元\n核对无误"))
        assertTrue(out, after(out, "tap 核对无误").contains("toast: 已核对") && after(out, "tap 核对无误").contains("你已核对："))
        val back = Launcher.play("restart\n" + Seed.login(b) + "tap 工钱")
        assertTrue(back, after(back, "tap 工钱").contains("已核对回执 1 / 1 人") && after(back, "tap 工钱").contains("工人已核对：20"))
    }

    @Test fun reconcileAndAlerts() {
        val (b, t, w) = setup(); val idle = Seed.user("worker", "李四"); Seed.join(t, idle); val busy = Seed.user("worker", "赵五"); Seed.join(t, busy)
        // 赵五 has a record dated today, so he is not listed as idle; 李四 has no record this month.
        rec(t, busy, SimpleDateFormat("yyyy-MM-dd").format(Date()), 8.0, "self")
        // Each day gets a self record and a boss record with different hours: 8/10, 6/4, 9/8 and
        // 5/7.
        val days = listOf("01" to (8.0 to 10.0), "02" to (6.0 to 4.0), "03" to (9.0 to 8.0), "04" to (5.0 to 7.0))
            .map { (d, h) -> rec(t, w, d, h.first, "self") to rec(t, w, d, h.second, "boss") }
        // On the reconcile list, 采纳工人 settles day 01 at 8 and 采纳老板 settles day 02 at 4; on the
        // alert list, 按工人的 settles day 03 at 9 and 按我记的 settles day 04 at 7.
        val out = Launcher.play(Seed.login(b) + "tap 对账\ntap 采纳工人\ntap 采纳老板\ntap 返回\ntap 提醒\ntap 按工人的\ntap 按我记的")
        // Four differing days give four 采纳工人 buttons, hence five pieces after the split.
        assertTrue(out, after(out, "tap 对账").contains("张三 · $m-01\n工人自报 8h　老板记录 10h") && after(out, "tap 对账").split("采纳工人").size == 5)
        assertTrue(out, after(out, "tap 采纳老板").contains("toast: 已处理") && !after(out, "tap 采纳老板").contains("$m-02"))
        assertTrue(out, after(out, "tap 提醒").contains("张三 · $m-03\n工人自报 9 小时　你记的 8 小时\n按工人的 9h\n按我记的 8h"))
        assertTrue(out, after(out, "tap 提醒").contains("李四\n本月一直没记工") && !after(out, "tap 提醒").contains("赵五"))
        // adopting a side makes both records of the day equal to it
        assertEquals(listOf(8.0, 4.0, 9.0, 7.0), days.map { (self, boss) -> assertEquals(self.optDouble("hours"), boss.optDouble("hours"), 0.0); boss.optDouble("hours") })
        assertTrue(out, after(out, "tap 按我记的").contains("toast: 已处理") && !after(out, "tap 按我记的").contains("工人自报"))
    }
}
