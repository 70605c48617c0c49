package com.lordalix.worklog

import android.widget.LinearLayout
import org.json.JSONObject

// 点赞结果
// 回主线程：rr.code==0 时重新加载曝光台；否则吐司 msg
class ExposeLikeCallback(private val activity: MainActivity, private val exBox: LinearLayout) : (JSONObject) -> Unit {
    override fun invoke(rr: JSONObject) {
        activity.runOnUiThread { if (rr.optInt("code") == 0) {
            // Reloading the list refreshes both the heart and the like count from the server.
            MainActivity.`workerScreen$loadExpose`(activity, exBox) //重拉
        } else { val s = rr.optString("msg"); activity.toast(s) } }
    }
}
