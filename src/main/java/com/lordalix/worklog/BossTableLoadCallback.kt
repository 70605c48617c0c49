/*
 * Builds one month's attendance grid from a server reply. First it turns the records into a local
 * per-user day-to-hours map and refills the shared otRec with overtime. For each member it then
 * adds a name cell to leftCol and a matching row to rightCol. Each row holds one cell per day plus
 * a worked-days count and an hour sum, and every day cell is registered in bossCells. After all
 * rows are built it requests the month's advances, then appends the team total, the two add-worker
 * entries and a usage hint.
 */
package com.lordalix.worklog

import android.app.AlertDialog
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/**
 * otRec and bossCells are owned by the caller and filled here. The day-cell dialogs receive otRec,
 * and the advance callback receives bossCells. leftCol and rightCol must gain rows in step so
 * names line up with their day cells.
 */
internal class BossTableLoadCallback(
    private val activity: MainActivity,
    private val box: LinearLayout,
    private val otRec: HashMap<Int, HashMap<Int, Double>>,
    private val leftCol: LinearLayout,
    private val days: Int,
    private val showDay: (Int) -> String,
    private val todayStr: String,
    private val cellW: Int,
    private val bossCells: HashMap<String, TextView>,
    private val rightCol: LinearLayout,
    private val monthStr: String,
    private val rowH: Int,
    private val bossAdv: HashMap<String, MutableList<Triple<Double, String, Int>>>,
    private val advBar: TextView
) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        activity.runOnUiThread {
            val d = r.optJSONObject("data")
            // On an error code or missing data, only the message is shown; otRec keeps its
            // previous contents and no grid is drawn.
            if (r.optInt("code") != 0 || d == null) {
                box.addView(activity.label(r.optString("msg"), 13f, activity.warn))
            } else {
                val members = d.optJSONArray("members") ?: org.json.JSONArray()
                val rec = HashMap<Int, HashMap<Int, Double>>()
                // Cleared before refilling so overtime from an earlier load cannot leak into this
                // month; rec is rebuilt fresh on every call.
                otRec.clear()
                run {
                    val arr = d.optJSONArray("records") ?: org.json.JSONArray()
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        val uid = o.optInt("user_id")
                        // The day is the last two characters of d, so "07" becomes 7; a record
                        // whose tail is not numeric is skipped entirely.
                        val day = o.optString("d").takeLast(2).toIntOrNull() ?: continue
                        // Example: records 8, then a non-boss 6, then a boss 4 for the same day
                        // leave 4; without the boss record the day stays 8.
                        val m = rec.getOrPut(uid) { HashMap() }
                        // 同天多条工时：先到的一条占位，boss 直录的记录总是覆盖
                        if (m[day] == null || o.optString("source") == "boss") m[day] = o.optDouble("hours")
                        // 加班按天，后出现的记录覆盖前面的
                        otRec.getOrPut(uid) { HashMap() }[day] = o.optDouble("ot")
                    }
                }
                // Running hours across all members, shown in the team total row.
                var total = 0.0
                for (i in 0 until members.length()) {
                    val m = members.getJSONObject(i)
                    val uid = m.optInt("id")
                    val mname = m.optString("name")
                    // The pending-advance dialog names who borrowed from this map.
                    activity.bossNames[uid] = mname
                    // Width dp(76) matches the add row below so the left column stays one width.
                    val nameCell = MainActivity.bossTableCell(activity, rowH, mname, activity.dp(76), Color.WHITE, activity.text)
                    // 长按工人名 → 从考勤表移出（不影响已记工时）
                    nameCell.setOnLongClickListener {
                        AlertDialog.Builder(activity)
                            .setTitle("移出班组")
                            .setMessage("把「${m.optString("name")}」从考勤表里移出去？（已记的工时记录不会被删）")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("移出") {_,_ ->
                                Api.delete("/team/member/$uid?team_id=${activity.teamId}",
                                    BossMoveOutCallback(activity, box, monthStr))
                            }.show()
                        // Returning true consumes the long press.
                        true
                    }
                    leftCol.addView(nameCell)
                    // 右侧该行
                    val row = LinearLayout(activity); row.orientation = LinearLayout.HORIZONTAL
                    // A member with no records gets an empty map, so every day shows "+".
                    val mr = rec[uid] ?: HashMap<Int, Double>()
                    var sumH = 0.0; var worked = 0
                    for (day in 1..days) {
                        val ds = showDay(day)
                        val h = mr[day]
                        // The today tint applies to the cell whose showDay string equals todayStr.
                        val bg = if (ds == todayStr) Color.parseColor("#FFFBF0") else Color.WHITE
                        if (h == null) {
                            // 空格：灰 "+"（点就补录）
                            val cc = MainActivity.bossTableCell(activity, rowH, "+", cellW, bg, Color.parseColor("#C9D4CF"))
                            cc.setOnClickListener {
                                // Passing null hours lets the dialog treat this as a new entry
                                // rather than an edit.
                                MainActivity.bossTableBossCellDialog(bossAdv, activity, otRec, monthStr, box, uid, m.optString("name"), ds, null)
                            }
                            // Key example: user 12, day 3 gives "12-3"; the same format is used
                            // for filled cells.
                            bossCells["${uid}-$day"] = cc
                            row.addView(cc)
                        } else {
                            // 工时显示：整数不带零（2.0→2，2.5不变）；有加班则小字追加 +X
                            val hs = if (h % 1.0 == 0.0) h.toInt().toString() else String.format("%.1f", h)
                            val cc = MainActivity.bossTableCell(activity, rowH, hs, cellW, bg, activity.text)
                            // Overtime is drawn only in cells that already have hours.
                            val otv = otRec[uid]?.get(day) ?: 0.0
                            if (otv > 0) {
                                // 加班同样整数不带零，避免显示「+2.0」
                                val os = if (otv % 1.0 == 0.0) otv.toInt().toString() else String.format("%.1f", otv)
                                val sp = android.text.SpannableString("$hs+$os")
                                // The span runs from the end of the hours text, so in "8+2" only
                                // "+2" is shrunk and, below, coloured orange.
                                sp.setSpan(android.text.style.RelativeSizeSpan(0.62f), hs.length, sp.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                sp.setSpan(android.text.style.ForegroundColorSpan(Color.parseColor("#C77700")), hs.length, sp.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                cc.text = sp
                            }
                            cc.setOnClickListener {
                                MainActivity.bossTableBossCellDialog(bossAdv, activity, otRec, monthStr, box, uid, m.optString("name"), ds, h)
                            }
                            bossCells["${uid}-$day"] = cc
                            row.addView(cc); sumH += h; worked += 1; total += h
                        }
                    }
                    // The count and sum cells use widths dp(48) and dp(54), which the full-width
                    // name row adds back.
                    row.addView(MainActivity.bossTableCell(activity, rowH, "$worked", activity.dp(48), Color.WHITE, activity.text))
                    row.addView(MainActivity.bossTableCell(activity, rowH, "%.1f".format(sumH), activity.dp(54), Color.parseColor("#F3F8F5"), activity.primary, true))
                    rightCol.addView(row)
                }
                // 加载本月借支数据
                Api.get("/advance/list?month=$monthStr&team_id=${activity.teamId}", BossAdvanceLoadCallback(activity, bossAdv, bossCells, advBar, monthStr))
                // 合计行
                val sum = LinearLayout(activity); sum.orientation = LinearLayout.HORIZONTAL; sum.setPadding(0, activity.dp(8), 0, 0)
                sum.addView(activity.label("全班合计：", 12f, activity.sub)); sum.addView(activity.label("${"%.1f".format(total)} 工时", 13f, activity.primary, true))
                box.addView(sum)
                // 添加工人入口
                val addRow = MainActivity.bossTableCell(activity, rowH, "＋ 添加", activity.dp(76), Color.parseColor("#EAF1EE"), activity.primary, true)
                addRow.setOnClickListener { activity.addWorkerDialog(BossTableRefreshAction(activity, box, monthStr)) }
                leftCol.addView(addRow)
                // 手动添加工人（无需手机号）：横跨整个右侧网格区
                val nameRow = LinearLayout(activity); nameRow.orientation = LinearLayout.HORIZONTAL
                // Width covers every day column plus both summary columns: cellW 40 with 30 days
                // gives 1200 plus dp(48) plus dp(54).
                val addName = MainActivity.bossTableCell(activity, rowH, "点这里添加工人姓名（不用手机号，不会用手机的工人也加上）", cellW*days + activity.dp(48) + activity.dp(54), Color.parseColor("#F6F9F7"), activity.sub, false, 11f)
                addName.gravity = Gravity.CENTER_VERTICAL or Gravity.START; addName.setPadding(activity.dp(10), 0, 0, 0)
                addName.setOnClickListener { activity.addWorkerDialog(BossTableRetryAction(activity, box, monthStr)) }
                nameRow.addView(addName)
                // Paired with addRow in leftCol at the same rowH, keeping the two columns aligned.
                rightCol.addView(nameRow)
                box.addView(activity.label("点格子直接记工；填错了再点那格改；长按姓名可移出班组；空格显示 + 表示没记。", 11f, activity.sub))
            }
        }
    }
}
