/*
 * Appends a prebuilt head view to the card. The head must not already have a parent.
 */
package com.lordalix.worklog

import android.widget.LinearLayout

/** 把事先建好的头部块加入设置页卡片。 */
internal class SettingsHeadAdder(private val head: LinearLayout) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        card.addView(head)
    }
}
