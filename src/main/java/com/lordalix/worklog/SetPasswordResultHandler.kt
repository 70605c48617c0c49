/*
 * Toasts success or the server message, then runs then() in both cases, so the follow-up step
 * never depends on the result.
 */
package com.lordalix.worklog

import org.json.JSONObject

/** 设置/修改密码结果回调：主线程提示后执行后续。 */
internal class SetPasswordResultHandler(
    private val activity: MainActivity,
    private val then: () -> Unit,
) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        activity.runOnUiThread {
            activity.toast(if (r.optInt("code") == 0) "密码设置成功" else r.optString("msg"))
            then()
        }
    }
}
