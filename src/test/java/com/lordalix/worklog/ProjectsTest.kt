/*
 * Robolectric tests of project handling. A boss creates projects, copies an invite code, switches
 * to a project, renames one and deletes one, and both roles save work rules. Each test logs in
 * through at, plays steps through Launcher, then checks the stub server's sites, teams and members
 * and the app's worklog preferences and clipboard.
 */
package com.lordalix.worklog

import android.content.ClipboardManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProjectsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Logs u in from a fresh MainActivity and plays the given steps after that.
     */
    private fun at(u: JSONObject, steps: String) = Launcher.play(Seed.login(u) + steps)

    private fun mine(boss: JSONObject) = Seed.s.rows("teams").filter { it.optInt("boss_id") == boss.optInt("id") }

    @Test fun createCopyAndSwitch() {
        val boss = Seed.user("boss", "王老板")
        // The boss has no project, so he lands on the project screen; the first 新建项目, with empty
        // boxes, gets the site-name toast, and the second creates 城北工地 / 钢筋班.
        val out = at(boss, "tap 新建项目\ntype 1 城北工地\ntype 2 钢筋班\ntap 新建项目\ntap 邀请码\ntap 切换到它")
        assertTrue(out, out.contains("toast: 请填工地名称") && out.contains("toast: 项目已建好"))
        // single() fails unless exactly one team was made for this boss.
        val t = mine(boss).single(); val code = t.optString("invite_code")
        assertEquals("钢筋班", t.optString("name")); assertEquals("城北工地", Seed.s.find("sites", t.optInt("site_id"))!!.optString("name"))
        assertTrue(out, out.contains("钢筋班 · 工人 0 人") && out.contains("邀请码：$code") && out.contains("toast: 已复制：$code"))
        assertEquals(code, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertTrue(out, out.contains("toast: 已切换到 城北工地"))
        // Switching stores the team's id under team_id in the worklog preferences.
        assertEquals(t.optInt("id"), app.getSharedPreferences("worklog", 0).getInt("team_id", 0))
    }

    @Test fun unverifiedBossCannotCreate() {
        val boss = Seed.user("boss", "赵老板", verified = false)
        val out = at(boss, "type 1 城西工地\ntap 新建项目")
        // The output of the last step must mention 实名认证, and no site may be stored for this boss.
        assertTrue(out, out.contains("toast: 请先完成实名认证") && out.substringAfterLast("== ").contains("实名认证"))
        assertTrue(Seed.s.rows("sites").none { it.optInt("boss_id") == boss.optInt("id") })
    }

    @Test fun renameAndDeleteTheCurrent() {
        val boss = Seed.user("boss", "钱老板"); val cur = Seed.team(boss); Seed.team(boss, "河东工地", "瓦工班")
        val w = Seed.user("worker", "小李"); Seed.join(cur, w)
        // Renaming acts on the current project, the first one seeded; 删除 is tapped twice before it
        // is gone.
        val out = at(boss, "tap 项目\ntap 改名\ntype 1 城南二期\ntype 2 木工一班\ntap 保存\ntap 删除\ntap 删除")
        assertTrue(out, out.contains("toast: 已改名") && out.contains("城南二期\n当前\n木工一班 · 工人 1 人") && out.contains("toast: 已删除，请再建或切换其它项目"))
        assertEquals(listOf("瓦工班"), mine(boss).map { it.optString("name") })
        // Deleting drops the team's memberships and clears the worker's team_id.
        assertTrue(Seed.s.rows("members").none { it.optInt("team_id") == cur.optInt("id") }); assertEquals(0, w.optInt("team_id"))
        // team_id in the preferences goes to 0, while site_name keeps the renamed site.
        val p = app.getSharedPreferences("worklog", 0); assertEquals(0, p.getInt("team_id", -1)); assertEquals("城南二期", p.getString("site_name", ""))
    }

    @Test fun ruleSaveRefusesBadNumbers() {
        val boss = Seed.user("boss", "孙老板"); val t = Seed.team(boss)
        // A day wage of 0 is refused; the 10 typed into box 2 stays in place for the second save
        // with 300.
        val out = at(boss, "tap 设置\ntype 1 0\ntype 2 10\ntap 保存规则\ntype 1 300\ntap 保存规则")
        assertTrue(out, out.contains("孙老板\n${boss.optString("phone")} · 老板") && out.contains("toast: 日工资要大于 0") && out.contains("toast: 已保存"))
        assertEquals(300.0, t.optDouble("day_wage"), 0.0); assertEquals(10, t.optInt("day_hours"))
    }

    @Test fun hoursPerWork() {
        val w = Seed.user("worker", "小周")
        val out = at(w, "tap 设置\ntap 几小时算一个工\ntap 10 小时")
        // A worker's choice is stored on his own user as day_hours.
        assertTrue(out, out.contains("toast: 已改成 10 小时一个工")); assertEquals(10, w.optInt("day_hours"))
    }
}
