/*
 * Builds a day key by adding a two-digit day to monthStr, so 7 gives monthStr + "-07".
 */
package com.lordalix.worklog

class BossTableShowDay(private val monthStr: String) : (Int) -> String {
    override fun invoke(i: Int): String {
        return monthStr + "-" + "%02d".format(i)
    }
}
