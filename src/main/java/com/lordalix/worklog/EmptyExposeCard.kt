/*
 * Fills the card shown in place of exposure items when the list is missing or empty.
 */
package com.lordalix.worklog

import android.widget.LinearLayout

// 曝光台列表为空时的引导卡片内容
// 两行说明文字
class EmptyExposeCard(private val activity: MainActivity) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        c.addView(activity.label("还没有曝光的欠薪内容", 13f, activity.sub))
        c.addView(activity.label("被欠钱、被跑路坑了，点下面「我要曝光」", 11f, activity.sub))
    }
}
