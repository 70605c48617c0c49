/*
 * On startup, installs a default uncaught-exception handler that builds a crash report, posts it
 * synchronously through Api.postSync, and then passes the crash to whatever handler was installed
 * before.
 */
package com.lordalix.worklog

import android.app.Application
import android.os.Build
import java.io.PrintWriter
import java.io.StringWriter
import org.json.JSONObject

/**
 * Application 入口：装一个全局未捕获异常处理器。
 * 任何未捕获的崩溃都会在交给原处理器前被截获，把堆栈连同"最后停留在哪个界面(Trace.stage)"
 * 同步发送到 /log/crash。
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Captured before replacing it, so the new handler can chain to it afterwards.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try {
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                val body = JSONObject()
                    .put("phone", "")
                    .put("version", "1.0.0测试")
                    .put("model", "${Build.BRAND} ${Build.MODEL}")
                    .put("sdk", Build.VERSION.SDK_INT)
                    .put("stage", Trace.stage)
                    .put("stack", sw.toString().take(5000))
                // join holds the crashing thread until postSync returns, which its 5-second
                // timeouts bound.
                Thread { Api.postSync("/log/crash", body) }.apply { start(); join() }   // 主线程不许联网：子线程投递，等它发完
            } catch (_: Throwable) { /* 上报失败也不能再抛 */ }
            // Outside the try, so the earlier handler still runs when reporting fails; if there
            // was none, nothing more happens here.
            previous?.uncaughtException(thread, e)          // 交还原来的默认处理器
        }
    }
}
