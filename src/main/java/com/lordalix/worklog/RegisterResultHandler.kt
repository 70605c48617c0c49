/*
 * Handles the registration reply: the button is re-enabled in every case so the user can retry,
 * and success hands the data object to afterLogin.
 */
package com.lordalix.worklog

import android.widget.TextView
import org.json.JSONObject

/** 注册结果回调：恢复按钮、成功后进入登录流程、失败提示。 */
internal class RegisterResultHandler(
    private val activity: MainActivity,
    private val btn: TextView,
) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        activity.runOnUiThread {
            btn.isEnabled = true
            if (r.optInt("code") == 0) {
                activity.toast("注册成功，密码已设好")
                // A success reply must carry a data object, or !! throws.
                activity.afterLogin(r.optJSONObject("data")!!)
            } else activity.toast(r.optString("msg"))
        }
    }
}
