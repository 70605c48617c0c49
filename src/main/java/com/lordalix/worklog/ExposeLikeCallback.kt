package com.lordalix.worklog

import android.graphics.Color
import android.widget.TextView
import org.json.JSONObject

class ExposeLikeCallback(
    private val activity: MainActivity,
    private val like: TextView
) : (JSONObject) -> Unit {

    override fun invoke(rr: JSONObject) {
        activity.runOnUiThread {
            // A response with no code reads as 0 and goes on to update the view.
            if (rr.optInt("code") != 0) {
                activity.toast(rr.optString("msg"))
                return@runOnUiThread
            }

            // If data is absent, the view shows unliked with 0 likes.
            val d = rr.optJSONObject("data")
            val liked = d?.optBoolean("liked") ?: false

            like.text =
                (if (liked) "♥ " else "♡ ") +
                (d?.optInt("likes") ?: 0)

            like.setTextColor(
                if (liked) Color.parseColor("#C43434") else activity.sub
            )
        }
    }
}
