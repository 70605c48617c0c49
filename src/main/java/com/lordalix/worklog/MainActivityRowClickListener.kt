package com.lordalix.worklog

import android.view.View
import java.util.HashMap
import kotlin.jvm.internal.Ref

// Forwards the click together with the captured row data to MainActivity.
class MainActivityRowClickListener(
    val date: String,
    val hours: Double?,
    val activity: MainActivity,
    val otByDay: Ref.ObjectRef<*>,
    val personal: Boolean,
    val monthStr: String,
    val advByDay: HashMap<*, *>
) : View.OnClickListener {

    /**
     * hours may be null and is passed as is; otByDay is a shared box whose content onRowClick
     * can replace.
     */
    override fun onClick(view: View) {
        MainActivity.onRowClick(date, hours, activity, otByDay, personal, monthStr, advByDay, view)
    }
}
