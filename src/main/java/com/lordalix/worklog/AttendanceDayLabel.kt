/*
 * Labels a day as monthStr, a dash and the day padded to two digits, so 7 ends in "-07".
 */
package com.lordalix.worklog

internal class AttendanceDayLabel(
    private val monthStr: String,
) : (Int) -> String {
    override fun invoke(d: Int): String = monthStr + "-" + String.format("%02d", d)
}
