package com.lordalix.worklog

import android.view.View
import java.util.HashMap

// Forwards the long click together with the captured row data to MainActivity.
class MainActivityRowLongClickListener(
    val number: Int,
    val map: HashMap<*, *>,
    val activity: MainActivity,
    val text: String,
    val flag: Boolean
) : View.OnLongClickListener {

    /**
     * Returning true tells Android the long press was consumed, so no ordinary click follows it.
     */
    override fun onLongClick(view: View): Boolean {
        return MainActivity.onRowLongClick(number, map, activity, text, flag, view)
    }
}
