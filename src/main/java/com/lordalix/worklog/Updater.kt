/*
 * Checks a remote JSON manifest for a higher versionCode, offers the update in a dialog, then
 * downloads the APK and hands it to the system installer. check works on a background thread and
 * posts the dialog to the UI thread, and its positive button calls download. download first makes
 * sure the app may request package installs, then fetches the file on another thread. The file is
 * installed only if it is over 1,000,000 bytes and signedLikeSelf finds the same package name and
 * matching signers, and install opens it through a FileProvider URI.
 */
package com.lordalix.worklog

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * 自更新：后台查版本 → 有新版弹窗 → 用户点一次就下载 APK 并唤起系统安装器。
 */
object Updater {

    // The setting worklog.meta (a system property) points it elsewhere, e.g. at the stub server.
    private val META = System.getProperty("worklog.meta") ?: "http://203.0.113.1/app/version.json"

    /** 同一版本只弹一次。 */
    fun check(act: Activity) {
        thread {
            // Any network or JSON parse failure yields null and ends the thread silently, with
            // nothing shown.
            val info = runCatching { JSONObject(fetch(META)) }.getOrNull() ?: return@thread
            val serverCode = info.optInt("versionCode", 0)
            // If the lookup fails, the local code falls back to 0. On P and later, the long
            // version code is narrowed to Int to compare with the server's int.
            val localCode = runCatching {
                val pi = act.packageManager.getPackageInfo(act.packageName, 0)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt() else pi.versionCode
            }.getOrDefault(0)
            // Example: server 12 and local 12 stops here, while server 13 and local 12 goes on.
            if (serverCode <= localCode) return@thread
            val prefs = act.getSharedPreferences("worklog", android.content.Context.MODE_PRIVATE)
            if (prefs.getInt("update_prompted", 0) >= serverCode) return@thread
            // The code is stored before the dialog appears, so dismissing it with "以后再说" still
            // counts as prompted, and only a higher server code prompts again.
            prefs.edit().putInt("update_prompted", serverCode).apply()
            val note = info.optString("note")
            act.runOnUiThread {
                AlertDialog.Builder(act)
                    .setTitle(if (note.isBlank()) "发现新版本" else note)
                    .setMessage("更新包约 3.4 MB。装完自动覆盖，记工数据、账号、密码都在，不用卸载。")
                    .setNegativeButton("以后再说", null)
                    .setPositiveButton("立即更新") { _, _ -> download(act, info.optString("url")) }
                    .show()
            }
        }
    }

    /**
     * Reads the whole body as text. The connection is disconnected even when reading throws, and
     * exceptions reach the caller, which check wraps in runCatching.
     */
    internal fun fetch(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 10000
        conn.setRequestProperty("Cache-Control", "no-cache")
        try {
            return conn.inputStream.bufferedReader().readText()
        } finally {
            conn.disconnect()
        }
    }

    internal fun download(act: Activity, url: String) {
        // Without install permission on O and later, the user is sent to settings and must tap
        // update again, because nothing resumes the download afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !act.packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(act)
                .setTitle("先允许安装应用")
                .setMessage("到接下来的设置页里打开「允许安装未知应用」，再回来点一次「立即更新」。")
                .setPositiveButton("去设置") { _, _ ->
                    runCatching {
                        act.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + act.packageName)
                            )
                        )
                    }
                }
                .setNegativeButton("取消", null)
                .show()
            return
        }
        Toast.makeText(act, "正在下载更新，请稍等…", Toast.LENGTH_SHORT).show()
        thread {
            // Uses internal storage when external storage is unavailable. The APK keeps a fixed
            // name, so each download overwrites the previous one.
            val dir = (act.getExternalFilesDir(null) ?: act.filesDir)
            val apkDir = File(dir, "update").apply { mkdirs() }
            val apk = File(apkDir, "lordalix-worklog.apk")
            val ok = runCatching {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 120000
                conn.instanceFollowRedirects = true
                conn.inputStream.use { input ->
                    apk.outputStream().use { out -> input.copyTo(out) }
                }
                // A file of 1,000,000 bytes or less, a signer mismatch, or any network or IO
                // exception all end as false.
                apk.length() > 1_000_000 && signedLikeSelf(act, apk)
            }.getOrDefault(false)
            act.runOnUiThread {
                if (!ok) {
                    Toast.makeText(act, "下载失败，请复制链接到浏览器下载更新", Toast.LENGTH_LONG).show()
                } else {
                    install(act, apk)
                }
            }
        }
    }

    /**
     * Both branches return false when either package info lacks signers or the archive's package
     * name differs from this app's.
     */
    @Suppress("DEPRECATION")
    private fun signedLikeSelf(act: Activity, apk: File): Boolean {
        val pm = act.packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val flag = PackageManager.GET_SIGNING_CERTIFICATES
            val mine = pm.getPackageInfo(act.packageName, flag).signingInfo ?: return false
            val theirs = pm.getPackageArchiveInfo(apk.path, flag)
                ?.takeIf { it.packageName == act.packageName }?.signingInfo ?: return false
            // With multiple signers, the two signer sets must be exactly equal.
            if (mine.hasMultipleSigners() || theirs.hasMultipleSigners()) {
                return mine.apkContentsSigners.toSet() == theirs.apkContentsSigners.toSet()
            }
            // With a single signer, a match anywhere in the downloaded APK's certificate history
            // is accepted, so an APK signed with a rotated key still passes.
            return theirs.signingCertificateHistory.any { it in mine.apkContentsSigners }
        }
        val flag = PackageManager.GET_SIGNATURES
        val mine = pm.getPackageInfo(act.packageName, flag).signatures ?: return false
        val theirs = pm.getPackageArchiveInfo(apk.path, flag)
            ?.takeIf { it.packageName == act.packageName }?.signatures ?: return false
        // The isNotEmpty check keeps two empty signature arrays from comparing equal.
        return mine.isNotEmpty() && mine.toSet() == theirs.toSet()
    }

    internal fun install(act: Activity, f: File) {
        val uri = FileProvider.getUriForFile(act, act.packageName + ".fileprovider", f)
        val i = Intent(Intent.ACTION_VIEW)
        i.setDataAndType(uri, "application/vnd.android.package-archive")
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Only the startActivity call is guarded here, and its failure is reported with a toast
        // instead of an exception.
        runCatching { act.startActivity(i) }.onFailure {
            Toast.makeText(act, "安装界面没打开，请复制链接到浏览器下载更新", Toast.LENGTH_LONG).show()
        }
    }
}
