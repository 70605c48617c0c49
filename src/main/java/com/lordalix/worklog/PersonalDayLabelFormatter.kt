/*
 * Joins the month string and zero-padded day, so 7 becomes monthStr-07.
 */
package com.lordalix.worklog

class PersonalDayLabelFormatter(private val monthStr: String) : (Int) -> String {
    override fun invoke(i: Int): String = "$monthStr-${"%02d".format(i)}"
}
