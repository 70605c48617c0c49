/*
 * Fills one project card with a title row (site name plus a current marker), the team name with
 * its worker count, a tap-to-copy invite code, and a row of switch, rename and delete buttons.
 * Switching writes the chosen team id and names into the activity fields and shared preferences
 * before redrawing the boss home. Rename and delete hand the ids and names to activity methods.
 */
package com.lordalix.worklog

import android.graphics.Color
import android.view.ViewGroup
import android.widget.LinearLayout
import org.json.JSONObject

// 项目卡内容（切换/当前/改名/删除/邀请码/人数）。
internal class ProjectCardBuilder(
    private val activity: MainActivity,
    private val sname: String,
    private val isCur: Boolean,
    private val tname: String,
    private val t: JSONObject,
    private val tid: Int,
) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        card.addView(LinearLayout(activity).apply {
            addView(activity.label(sname, 16f, activity.text, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (isCur)
                addView(activity.label("当前", 12f, activity.primary, true))
        })
        // An absent member_count reads as 0 through optInt.
        card.addView(activity.label("$tname · 工人 ${t.optInt("member_count")} 人", 12f, activity.sub))
        card.addView(activity.label("邀请码：${t.optString("invite_code")}（点我复制）", 13f, activity.primary, true).apply {
                setOnClickListener { activity.copyText(t.optString("invite_code")) }
            })
        card.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            val bSwitch = activity.button(if (isCur) "当前项目" else "切换到它", Color.parseColor("#E7ECEA"), activity.text)
            bSwitch.setOnClickListener {
                if (isCur) activity.toast("已经是当前项目") else {
                    // The fields and prefs are set before bossHome, so the redrawn screen and the
                    // stored selection both hold the new team.
                    activity.teamId = tid; activity.siteName = sname; activity.teamName = tname
                    activity.prefs.edit().putInt("team_id", tid).putString("site_name", sname).putString("team_name", tname).apply()
                    activity.toast("已切换到 $sname")
                    activity.bossHome()
                }
            }
            // Zero width with weight 1 makes the three buttons share the row equally, each 44dp
            // tall.
            addView(bSwitch, LinearLayout.LayoutParams(0, activity.dp(44), 1f))
            addView(activity.button("改名", activity.accent, Color.WHITE).apply {
                setOnClickListener {
                    // If site_id is absent, optInt passes 0.
                    activity.renameProject(tid, t.optInt("site_id"), sname, tname)
                }
            }, LinearLayout.LayoutParams(0, activity.dp(44), 1f))
            addView(activity.button("删除", activity.danger, Color.WHITE).apply {
                setOnClickListener { activity.deleteProject(tid, "$sname / $tname") }
            }, LinearLayout.LayoutParams(0, activity.dp(44), 1f))
        })
    }
}
