/*
 * Action with no arguments that redraws the boss table for its box and month.
 */
package com.lordalix.worklog

import android.widget.LinearLayout

internal class BossTableRefreshAction(
    private val activity: MainActivity,
    private val box: LinearLayout,
    private val monthStr: String,
) : () -> Unit {
    override fun invoke() = activity.bossTable(box, monthStr)
}
