/*
 * Retry action with the same effect: it rebuilds the boss table for its box and month.
 */
package com.lordalix.worklog

import android.widget.LinearLayout

internal class BossTableRetryAction(
    private val activity: MainActivity,
    private val box: LinearLayout,
    private val monthStr: String,
) : () -> Unit {
    override fun invoke() = activity.bossTable(box, monthStr)
}
