/*
 * Robolectric tests of starting the app. The first test checks the login screen and its screenshot
 * file. The second feeds steps through a pipe to RunSteps, as ./run - does, and sends the worker's
 * steps only after the boss's screen has shown an invite code.
 */
package com.lordalix.worklog

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.io.PrintStream
import kotlin.concurrent.thread
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun startsOnTheLoginScreen() {
        // The old file is deleted first, so the size check proves that this run wrote it.
        File("out/start.png").delete()
        val out = Launcher.play("shot start")
        assertTrue(out, out.contains("记工 · 密码登录") && out.contains("[手机号]") && out.contains("注册新账号"))
        assertTrue(File("out/start.png").length() > 0)
    }

    /** `./run -`: a script reads the invite code off the boss's screen and only then sends the worker's steps. */
    @Test fun stepsFromStandardInputAsTheyCome() {
        val boss = Seed.user("boss", "管道老板"); val w = Seed.user("worker", "管道工人")
        val shown = ByteArrayOutputStream(); val stdout = System.out; val stdin = System.`in`; val feed = PipedOutputStream()
        // Standard input, standard output and the steps property are swapped, so RunSteps reads
        // the pipe and the transcript lands in shown.
        System.setIn(PipedInputStream(feed)); System.setOut(PrintStream(shown, true, "UTF-8")); System.setProperty("steps", "-")
        thread(isDaemon = true) {
            // Closing the writer at the end of use ends the line sequence, which ends the play.
            feed.bufferedWriter().use { wr ->
                wr.write(Seed.login(boss) + "type 1 城北工地\ntap 新建项目\n"); wr.flush()
                // Polls the captured output every 100 ms, at most 600 times, for the invite code
                // printed after the create step; firstNotNullOf throws if none appears.
                val code = (1..600).firstNotNullOf { Thread.sleep(100); Regex("== tap 新建项目\n(?s).*邀请码：(\\w+)").find(shown.toString("UTF-8")) }
                wr.write("restart\n" + Seed.login(w) + "tap 加入班组\ntype 1 ${code.groupValues[1]}\ntap 加入\n")
            }
        }
        // The streams and the property are restored even when the play fails.
        try { RunSteps().run() } finally { System.setOut(stdout); System.setIn(stdin); System.clearProperty("steps") }
        val out = shown.toString("UTF-8")
        assertTrue(out, out.contains("toast: 已加入班组") && Seed.s.user(w.optInt("id"))!!.optInt("team_id") > 0)
    }
}
