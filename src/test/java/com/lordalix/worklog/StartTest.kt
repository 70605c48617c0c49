package com.lordalix.worklog

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun startsOnTheLoginScreen() {
        File("out/start.png").delete()
        val out = Launcher.play("shot start")
        assertTrue(out, out.contains("记工 · 密码登录") && out.contains("[手机号]") && out.contains("注册新账号"))
        assertTrue(File("out/start.png").length() > 0)
    }
}
