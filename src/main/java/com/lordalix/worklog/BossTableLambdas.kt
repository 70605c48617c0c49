package com.lordalix.worklog

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

/** Clicks of the batch record (one day of the team): a member's hours cell, and the whole day's submit. */
internal object BossTableLambdas {
    /** Asks for the member's (key = uid) new hours of the day, then redraws the rows from counts. */
    fun cellClick(day: Int, data: JSONObject, key: String, hours: Double?, names: HashMap<Int, String>, activity: MainActivity, counts: LinkedHashMap<Int, Double>, monthStr: String, layout: LinearLayout, view: View) {
        Trace.stage = "batchCellDialog"
        val ed = activity.input("工时（小时）", activity.decimal, hours?.let(MainActivity::bossNum) ?: "")
        val d = AlertDialog.Builder(activity).setTitle("${names[key.toInt()]}　${BossTableShowDay(monthStr)(day)}").setView(ed)
            .setNegativeButton("取消", null).setPositiveButton("确定", null).show()
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val h = ed.text.toString().trim().toDoubleOrNull()
            if (h == null) { activity.toast("请填工时（数字）"); return@setOnClickListener }
            d.dismiss(); counts[key.toInt()] = h
            activity.renderRows(layout, counts, names)
        }
    }

    /** Saves the day (key = its date) for every listed member as the boss's records; view is the submit button. */
    fun rowClick(day: Int, data: JSONObject, key: String, hours: HashMap<*, *>, activity: MainActivity, names: HashMap<*, *>, monthStr: String, layout: LinearLayout, view: View) {
        val items = JSONArray()
        for ((uid, h) in hours) items.put(JSONObject().put("user_id", uid).put("hours", h))
        view.isEnabled = false
        Api.post("/boss/batch", JSONObject(data.toString()).put("work_date", key).put("items", items), BatchSubmitCallback(activity, view as Button))
    }
}
