/*
 * Handles the response to a password reset. On success it goes back to password login with the
 * phone already filled in.
 */
package com.lordalix.worklog

import android.widget.TextView
import org.json.JSONObject

/** postA 回调：重设密码成功后回到密码登录。 */
class ForgotScreenResetCallback(private val activity: MainActivity, private val btn: TextView, private val p: String) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        activity.runOnUiThread {
            // The button is re-enabled before branching, so a failed reset can be sent again.
            btn.isEnabled = true
            if (r.optInt("code") == 0) {
                activity.toast("密码已重设，用新密码登录")
                // p fills the phone field and loginMode "pwd" picks the password form before
                // showLogin draws it.
                activity.loginPhoneCache = p
                activity.loginMode = "pwd"
                activity.showLogin()
            } else
                activity.toast(r.optString("msg"))
        }
    }
}
