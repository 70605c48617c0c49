/*
 * Keeps the caller's per-day advance map in step with the latest server reply, then redraws the
 * month grid if hours are already loaded. The map and every Ref holder are shared with the caller
 * by reference, so this callback and the hours loader can arrive in either order.
 */
package com.lordalix.worklog

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// 加载借支的回调
// 回主线程重建 advByDay（先清空，code==0 时按 advance_date 后两位日号归桶）；随后若 lastHoursMap 非空则重新渲染
class AdvanceLoadCallback(
    private val activity: MainActivity,
    private val advByDay: HashMap<Int, MutableList<Triple<Double, String, Int>>>,
    private val lastHoursMap: Ref.ObjectRef<HashMap<Int, Double>?>,
    private val row: LinearLayout,
    private val totalH: Ref.DoubleRef,
    private val totalD: Ref.IntRef,
    private val days: Int,
    private val showDay: (Int) -> String,
    private val todayStr: String,
    private val cellW: Int,
    private val otByDay: Ref.ObjectRef<HashMap<Int, Double>?>,
    private val dayWageV: Ref.DoubleRef,
    private val sumCard: LinearLayout,
    private val advLine: Ref.ObjectRef<TextView?>,
    private val personal: Boolean,
    private val rowH: Int,
    private val monthStr: String,
) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        activity.runOnUiThread {
            // Cleared even when code is nonzero, so a failed load shows no stale advances.
            advByDay.clear()
            if (r.optInt("code") == 0) {
                val arr = r.optJSONArray("data") ?: org.json.JSONArray()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // 取 advance_date 后两位作月里日号
                    val d = o.optString("advance_date").takeLast(2).toIntOrNull() ?: continue
                    // Each triple is amount, status, id; several advances on one day append to the
                    // same list.
                    advByDay.getOrPut(d){ mutableListOf() }.add(Triple(o.optDouble("amount"), o.optString("status"), o.optInt("id")))
                }
            }
            // 已有工时数据时带上新的借支再渲一次
            val lm = lastHoursMap.element
            // Read inside the UI runnable, so it sees whatever the hours loader has stored by
            // then; null means hours have not arrived yet.
            if (lm != null) {
                MainActivity.renderWorkerMonth(lastHoursMap, row, totalH, totalD, days, showDay, todayStr, cellW, activity, otByDay, advByDay, dayWageV, sumCard, advLine, personal, rowH, monthStr, lm)
            }
        }
    }
}
