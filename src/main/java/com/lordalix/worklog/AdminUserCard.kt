/*
 * Fills a caller-supplied card layout with one user's entry: name and phone beside a frozen or
 * normal tag, a line of role, daily wage, daily hours and extraText, then actions. Each of the
 * three flags `frozen`, `isBoss` and `uid` picks which parts appear. The user's own account (`uid
 * == activity.myUid`) only gets a note. Any other account gets a freeze toggle, plus a delete
 * button when the user is not a boss. Both actions pass a callback that calls
 * `MainActivity.loadAdminModuleReload(box, activity, kind)`.
 */
package com.lordalix.worklog

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import org.json.JSONObject

/**
 * 用户卡片：姓名手机号 + 冻结状态标签 + 冻结/解冻 + 删账号。
 */
internal class AdminUserCard(
    private val activity: MainActivity,
    private val user: JSONObject,
    private val frozen: Boolean,
    private val isBoss: Boolean,
    private val extraText: String,
    private val uid: Int,
    private val box: LinearLayout,
    private val kind: String
) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        val top = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        // Zero width with weight 1 lets the name take all spare width, so the status tag sits at
        // the right end of the row.
        top.addView(activity.label("${user.optString("name")}（${user.optString("phone")}）", 14f, activity.text, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        top.addView(activity.label(if (frozen) "已冻结" else "正常", 12f, if (frozen) activity.danger else activity.primary, true))
        card.addView(top)
        // The role word comes from `isBoss`, not from the user JSON. Missing keys show as empty
        // text, because `optString` returns "".
        card.addView(activity.label("${if (isBoss) "老板" else "工人"}　日单价 ${user.optString("daily_wage")}　日工时 ${user.optString("day_hours")}　$extraText", 12f, activity.sub))
        // No buttons are built for the viewer's own account, so it can be neither frozen nor
        // deleted from here.
        if (uid == activity.myUid) {
            card.addView(activity.label("这是你自己的账号", 11.5f, activity.sub))
        } else {
            val btns = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, activity.dp(8), 0, 0) }
            // The label and the action string both follow `frozen`: true gives "解冻" with
            // "unfreeze", false gives "冻结" with "freeze".
            btns.addView(activity.button(if (frozen) "解冻" else "冻结", if (frozen) activity.primary else Color.parseColor("#7A6A2F")).apply {
                layoutParams = LinearLayout.LayoutParams(0, activity.dp(38), 1f).apply { marginEnd = activity.dp(8) }
                setOnClickListener { activity.actUserStatus(uid, if (frozen) "unfreeze" else "freeze") { MainActivity.loadAdminModuleReload(box, activity, kind) } }
            })
            // For a boss the note is added straight to the card before the button row at the end,
            // so it appears above the lone freeze button.
            if (!isBoss) {
                btns.addView(activity.button("删除账号", activity.danger).apply {
                    layoutParams = LinearLayout.LayoutParams(0, activity.dp(38), 1f)
                    setOnClickListener { activity.confirmDeleteUser(uid, user.optString("name")) { MainActivity.loadAdminModuleReload(box, activity, kind) } }
                })
            } else { card.addView(activity.label("班组长账号不能直接删", 11.5f, activity.sub)) }
            card.addView(btns)
        }
    }
}
