/*
 * Robolectric tests of the watermark camera and the update dialog. The camera tests answer its
 * permission request with deny or allow steps. The update tests set the offered version through
 * stub.versionCode, then play the dialog through to the install settings or to a download.
 */
package com.lordalix.worklog

import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateCameraTest {
    private fun installs(can: Boolean) = shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(can)
    /**
     * Clears the offered version after each test, so the setting does not carry into the next
     * test.
     */
    @After fun noUpdate() { System.clearProperty("stub.versionCode") }

    @Test fun cameraAsksForItsPermissionsAndADenialClosesIt() {
        // Robolectric offers no camera, so after allow the camera start fails with a toast.
        val out = Launcher.play(Seed.login(Seed.user("worker", "拍照的")) + "tap 相机\ndeny\ntap 相机\nallow")
        val asked = out.substringAfter("== tap 相机\n")
        assertTrue(out, asked.contains("水印相机") && asked.contains("intent: android.content.pm.action.REQUEST_PERMISSIONS"))
        val denied = out.substringAfter("== deny\n")
        assertTrue(out, denied.contains("个人账本") && denied.contains("toast: 没给相机权限，没法拍照录像"))
        assertTrue(out, out.substringAfter("== allow\n").contains("toast: 相机启动失败：No available camera can be found"))
    }

    /** Two taps on 录3分钟 within the 600 ms start delay: one recording, and its 结束 stops it. */
    @Test fun aSecondTapOnRecordWithinTheStartDelayStartsNoSecondRecording() {
        // A sequence lets the launcher take the lines lazily, so the looper idling below runs
        // between the second tap and 结束.
        val out = Launcher.play(sequence {
            yieldAll((Seed.login(Seed.user("worker", "连点的")) + "tap 相机\nallow\ntap 录3分钟\ntap 录3分钟").lines())
            // 50 passes of 20 ms idle the looper for 1000 ms, past the 600 ms start delay.
            repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }  // past the delay
            yield("tap 结束")
        })
        assertFalse(out, out.contains("A recording is already in progress"))
    }

    @Test fun updateDialogShowsOnceAndOnlyForANewerVersion() {
        System.setProperty("stub.versionCode", "1")  // the app's own versionCode
        // A play with no steps only starts MainActivity, and frontTexts then reads its front
        // window directly.
        Launcher.play(""); assertFalse(Launcher.frontTexts().contains("立即更新"))
        System.setProperty("stub.versionCode", "2"); installs(false)
        // With installs not allowed, 立即更新 asks for the install permission, and 去设置 sends the
        // settings intent for this package.
        val out = Launcher.play("tap 立即更新\ntap 去设置")
        assertTrue(out, out.contains("先允许安装应用") && out.contains("intent: android.settings.MANAGE_UNKNOWN_APP_SOURCES package:com.lordalix.worklog"))
        // A further start with the same newer version shows no dialog again.
        Launcher.play(""); assertFalse(Launcher.frontTexts().contains("立即更新"))
    }

    @Test fun aDownloadThatIsNotASignedPackageGivesTheFailureToast() {
        System.setProperty("stub.versionCode", "3")
        // Here allow answers the unknown-apps page, so after restart 立即更新 goes on to the download.
        val out = Launcher.play("tap 立即更新\ntap 去设置\nallow\nrestart\ntap 立即更新")
        assertTrue(out, out.substringAfter("== restart").contains("toast: 正在下载更新，请稍等…\ntoast: 下载失败，请复制链接到浏览器下载更新"))
    }
}
