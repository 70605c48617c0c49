package com.lordalix.worklog

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/** 个人账本的本月小结（personalScreen 的那次加载）：回复在后台线程到，交给 PersonalScreenRunnable 回主线程填 pv。 */
class PersonalScreenCallback(private val pv: LinearLayout, private val activity: MainActivity, private val uid: Int, private val notifyHandler: ((JSONObject) -> Unit)?,
                             private val nm: String, private val tot: Int, private val work: LinearLayout, private val wage: Ref.DoubleRef, private val tableToast: Ref.IntRef,
                             private val adv: LinearLayout, private val titleColor: Int, private val monthStr: String) : (JSONObject) -> Unit {
    override fun invoke(obj: JSONObject) = activity.runOnUiThread(PersonalScreenRunnable(obj, pv, activity, uid, notifyHandler, nm, tot, work, wage, tableToast, adv, titleColor, monthStr))

    companion object {
        /** nm 谁的账、monthStr 哪个月、tot 这月几天；工作日逐行进 work，借支进 adv，工钱留在 wage；标题用 titleColor 色加在 pv 顶上。 */
        fun showResult(obj: JSONObject, pv: LinearLayout, activity: MainActivity, uid: Int, notifyHandler: ((JSONObject) -> Unit)?, nm: String, tot: Int,
                       work: LinearLayout, wage: Ref.DoubleRef, tableToast: Ref.IntRef, adv: LinearLayout, titleColor: Int, monthStr: String) {
            // The month table shows a failed load's message as well: toast it once a screen
            if (obj.optInt("code") != 0) { if (tableToast.element++ == 0) activity.toast(obj.optString("msg")); return }
            val d = obj.optJSONObject("data") ?: return
            val list = d.optJSONArray("list") ?: JSONArray(); val advs = d.optJSONArray("advances") ?: JSONArray()
            var h = 0.0; var n = 0; var a = 0.0
            work.removeAllViews(); adv.removeAllViews()
            for (i in 0 until list.length()) {
                val o = list.getJSONObject(i); val x = o.optDouble("hours"); val ot = o.optDouble("ot", 0.0)
                if (!(x > 0)) continue
                h += x; n++
                work.addView(activity.label("${o.optString("d")}　${MainActivity.workerNum(x)} 小时" + (if (ot > 0) "，加班 ${MainActivity.workerNum(ot)} 小时" else ""), 12f, activity.text))
            }
            for (i in 0 until advs.length()) {
                val o = advs.getJSONObject(i); a += o.optDouble("amount")
                adv.addView(activity.label("${o.optString("advance_date")}　借支 ${MainActivity.workerNum(o.optDouble("amount"))} 元　${o.optString("note")}", 12f, activity.warn))
            }
            wage.element = h / activity.dayHours * d.optDouble("day_wage", 0.0)
            pv.addView(activity.label("$nm · $monthStr：出勤 $n / $tot 天，${MainActivity.workerNum(h)} 工时，借支 ${MainActivity.workerNum(a)} 元" +
                (if (wage.element > 0) "，工钱约 ${"%.0f".format(wage.element)} 元" else ""), 14f, titleColor, true), 0)
            notifyHandler?.invoke(obj)
        }
    }
}
