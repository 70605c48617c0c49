/*
 * Sends HTTP requests to a base URL, adding a bearer token from the shared `token` field whenever
 * it is non-empty. The JSON helpers post, put, delete and get all pass to request, which runs on a
 * new thread and hands the callback a JSONObject on every path, so callers read success and
 * failure the same way. bytesGet and textGet also run on their own threads, while postSync blocks
 * the caller and swallows every failure. Callbacks run on the worker thread, not the caller's
 * thread.
 */
package com.lordalix.worklog

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 轻量级 HTTP 客户端（零依赖，HttpURLConnection + JSON）
 */
object Api {
    // The setting worklog.api (a system property) points it elsewhere, e.g. at the stub server.
    val BASE: String = System.getProperty("worklog.api") ?: "http://203.0.113.10/wl/api"
    /**
     * Read at send time on each worker thread, so a value set before a call starts is sent with
     * it; empty means no Authorization header.
     */
    var token: String = ""

    fun post(path: String, body: JSONObject?, cb: (JSONObject) -> Unit) =
        request("POST", path, body?.toString(), cb)

    fun put(path: String, body: JSONObject?, cb: (JSONObject) -> Unit) =
        request("PUT", path, body?.toString(), cb)

    fun delete(path: String, cb: (JSONObject) -> Unit) =
        request("DELETE", path, null, cb)

    fun get(path: String, cb: (JSONObject) -> Unit) =
        request("GET", path, null, cb)

    /** 同步投递日志（供全局崩溃捕获使用，会阻塞一小会儿直到发完） */
    fun postSync(path: String, body: JSONObject?) {
        try {
            val c = URL(BASE + path).openConnection() as HttpURLConnection
            c.requestMethod = "POST"; c.connectTimeout = 5000; c.readTimeout = 5000
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (token.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer $token")
            c.doOutput = true
            c.outputStream.use { it.write((body?.toString() ?: "{}").toByteArray(Charsets.UTF_8)) }
            // Reading the code and draining the body makes the request complete before returning;
            // on a non-2xx status the inputStream read throws, which the catch ignores.
            c.responseCode
            c.inputStream.readBytes()
        } catch (_: Exception) { /* 崩溃上报失败不能再抛异常 */ }
    }

    /** 二进制 GET */
    fun bytesGet(path: String, cb: (ByteArray?) -> Unit) {
        Thread {
            try {
                val c = URL(BASE + path).openConnection() as HttpURLConnection
                c.requestMethod = "GET"; c.connectTimeout = 8000; c.readTimeout = 20000
                if (token.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer $token")
                val code = c.responseCode
                // A non-2xx status and an exception both give null, so the caller cannot tell them
                // apart.
                if (code !in 200..299) { cb(null); return@Thread }
                cb(c.inputStream.readBytes())
            } catch (_: Exception) { cb(null) }
        }.start()
    }

    /**
     * 纯文本 GET：返回 (HTTP状态码, 响应文本)；错误响应也取回 errorStream。网络异常 code=900。
     */
    fun textGet(path: String, cb: (Int, String) -> Unit) {
        Thread {
            try {
                val c = URL(BASE + path).openConnection() as HttpURLConnection
                c.requestMethod = "GET"; c.connectTimeout = 8000; c.readTimeout = 20000
                if (token.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer $token")
                val code = c.responseCode
                // errorStream can be null, in which case the text falls back to empty.
                val stream = if (code in 200..299) c.inputStream else c.errorStream
                val text = stream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).readText() } ?: ""
                // For example, a 404 with body "not found" calls cb(404, "not found").
                cb(code, text)
            } catch (e: Exception) { cb(900, "网络不通：" + (e.message ?: "请检查网络")) }
        }.start()
    }

    private fun request(method: String, path: String, body: String?, cb: (JSONObject) -> Unit) {
        Thread {
            val json = try {
                val c = URL(BASE + path).openConnection() as HttpURLConnection
                c.requestMethod = method; c.connectTimeout = 8000; c.readTimeout = 15000
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                if (token.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) } }
                val code = c.responseCode
                val stream = if (code in 200..299) c.inputStream else c.errorStream
                val text = stream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).readText() } ?: ""
                // A response with no body, such as a 204, is reported as code 500.
                if (text.isBlank())
                    JSONObject().put("code", 500).put("msg", "服务器无响应")
                else JSONObject(text)
            } catch (e: Exception) {
                // Also reached when the body is not JSON object text, because JSONObject(text)
                // throws; an HTML error page therefore reports 900.
                JSONObject().put("code", 900).put("msg", "网络不通：" + (e.message ?: "请检查网络"))
            }
            // Called outside the try, so an exception thrown by the callback is not turned into a
            // 900 reply; it escapes on the worker thread.
            cb(json)
        }.start()
    }
}
