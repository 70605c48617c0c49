/*
 * Finishes a batch submit on the UI thread. The submit button is re-enabled first, so every
 * outcome allows another try. Code 0 toasts data.saved as the number of people and returns to the
 * boss home; any other code shows "msg".
 */
package com.lordalix.worklog

import android.widget.Button
import org.json.JSONObject

internal class BatchSubmitCallback(
    private val activity: MainActivity,
    private val submit: Button,
) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        activity.runOnUiThread {
            submit.isEnabled = true

            if (r.optInt("code") == 0) {
                activity.toast(
                    "已提交 " + (r.optJSONObject("data") ?: JSONObject()).optInt("saved") + " 人"
                )

                activity.bossHome()
            } else {
                activity.toast(r.optString("msg"))

            }
        }
    }
}
