/*
 * Handles the reply to a like request on the UI thread. When given a box, it reloads the whole
 * expose list through MainActivity.loadExpose. When given a like TextView, it redraws that view's
 * heart and count from the reply's data. A nonzero code only toasts the msg.
 */
package com.lordalix.worklog

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

class ExposeLikeCallback(
    private val activity: WorkActivity,
    private val like: TextView?,
    private val exBox: LinearLayout? = null
) : (JSONObject) -> Unit {

    // 点赞结果：rr.code==0 时重新加载曝光台；否则吐司 msg
    constructor(activity: MainActivity, exBox: LinearLayout) : this(activity, null, exBox)

    override fun invoke(rr: JSONObject) {
        activity.runOnUiThread {
            if (rr.optInt("code") != 0) {
                activity.toast(rr.optString("msg"))
                return@runOnUiThread
            }

            if (exBox != null) {
                MainActivity.loadExpose(activity as MainActivity, exBox) //重拉
                return@runOnUiThread
            }

            val d = rr.optJSONObject("data")
            val liked = d?.optBoolean("liked") ?: false

            // Needs a like view whenever exBox is null; with no data the view shows ♡ 0.
            like!!.text =
                (if (liked) "♥ " else "♡ ") +
                (d?.optInt("likes") ?: 0)

            like.setTextColor(
                if (liked) Color.parseColor("#C43434") else activity.sub
            )
        }
    }
}
