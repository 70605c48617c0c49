package com.lordalix.worklog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("worklog", 0)
    private fun last(out: String) = out.substringAfterLast("== ")

    @Test fun logInByPasswordAndNextStartSkipsTheLogin() {
        val u = Seed.user("worker", "王五")
        val out = Launcher.play("tap 登录\ntype 1 ${u.optString("phone")}\ntype 2 wrongpw\ntap 登录\n" + Seed.login(u) + "reopen")
        assertTrue(out, out.contains("toast: 请输入手机号和密码") && out.contains("toast: 手机号或密码不对"))
        assertEquals(u.optInt("id"), prefs.getInt("uid", 0)); assertEquals(Api.token, prefs.getString("token", ""))
        assertTrue(out, last(out).startsWith("reopen\n个人账本"))
        assertEquals("登录成功", Seed.s.rows("login_logs").last().optString("status"))
    }

    @Test fun logInByCodeAndFrozenAccountIsRefused() {
        val u = Seed.user("boss", "赵六"); val frozen = Seed.user("worker", "冻结的").put("status", 2)
        val out = Launcher.play("tap 用验证码登录\ntype 1 ${u.optString("phone")}\ntap 获取验证码\ntype 2 000000\ntap 登录\ntap 获取验证码\ntap 登录")
        assertTrue(out, out.contains("toast: 验证码不对") && !last(out).contains("验证码登录"))
        assertEquals("boss", prefs.getString("role", ""))
        val out2 = Launcher.play("restart\n" + Seed.login(frozen))
        assertTrue(out2, out2.contains("toast: 账号已冻结，请联系管理员") && last(out2).contains("密码登录"))
    }

    @Test fun registerNeedsTheAgreementAndEveryField() {
        val out = Launcher.play("tap 注册新账号\ntype 1 13911112222\ntap 获取验证码\ntype 3 secret1\ntap 注册\ntap 我已阅读\ntap 注册\ntype 4 李四\ntap 我是老板\ntap 注册")
        assertTrue(out, out.contains("toast: 请先勾选同意用户协议") && out.contains("toast: 手机号、验证码、密码、姓名都要填") && out.contains("toast: 注册成功，密码已设好"))
        val u = Seed.s.userByPhone("13911112222")!!
        assertEquals("李四/boss/secret1", u.optString("name") + "/" + u.optString("role") + "/" + u.optString("password"))
        assertEquals(u.optInt("id"), prefs.getInt("uid", 0))
    }

    @Test fun forgottenPasswordIsResetByCode() {
        val u = Seed.user("worker", "孙七"); val phone = u.optString("phone")
        val out = Launcher.play("tap 忘记密码\ntype 1 $phone\ntap 获取验证码\ntype 2 123\ntype 3 newpass1\ntap 重设密码\ntap 获取验证码\ntap 重设密码")
        assertTrue(out, out.contains("toast: 验证码不对") && out.contains("toast: 密码已重设，用新密码登录"))
        assertTrue(last(out), last(out).contains("密码登录") && last(out).contains("[手机号] $phone"))
        assertEquals("newpass1", u.optString("password"))
    }

    @Test fun passwordChangedFromTheSettings() {
        val u = Seed.user("worker", "周九")
        val out = Launcher.play(Seed.login(u) + "tap 设置\ntap 修改密码\ntype 1 newpass2\ntype 2 newpass3\ntap 保存\ntype 2 newpass2\ntap 保存\ntap 修改密码\ntype 1 abc\ntype 2 abc\ntap 保存")
        assertTrue(out, out.contains("toast: 两次输入的密码不一样") && out.contains("toast: 密码设置成功") && out.contains("toast: 密码至少 6 位"))
        assertEquals("newpass2", u.optString("password"))
    }

    @Test fun crashReportNamesTheLastScreen() {
        Launcher.play("tap 忘记密码\ncrash")
        val c = Seed.s.rows("crashes").last()
        assertEquals("forgotScreen", c.optString("stage")); assertTrue(c.optString("stack").contains("launcher crash step"))
    }
}
