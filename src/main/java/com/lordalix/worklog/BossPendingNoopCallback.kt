/*
 * Takes any reply and does nothing, so no toast or refresh follows.
 */
package com.lordalix.worklog

import org.json.JSONObject

// 待复查操作的回调：忽略结果，不做任何处理
internal object BossPendingNoopCallback : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {}
}
