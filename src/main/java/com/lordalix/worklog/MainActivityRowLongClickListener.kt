package com.lordalix.worklog

import android.view.View
import java.util.HashMap

// Forwards the long click together with the captured row data to MainActivity.
class MainActivityRowLongClickListener(
    val day: Int,
    val advByDay: HashMap<*, *>,
    val activity: MainActivity,
    val monthStr: String,
    val personal: Boolean
) : View.OnLongClickListener {

    /**
     * Returning true tells Android the long press was consumed, so no ordinary click follows it.
     */
    override fun onLongClick(view: View): Boolean {
        return MainActivity.onRowLongClick(day, advByDay, activity, monthStr, personal, view)
    }
}
