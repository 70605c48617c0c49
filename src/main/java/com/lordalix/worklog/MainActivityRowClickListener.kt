package com.lordalix.worklog

import android.view.View
import java.util.HashMap
import kotlin.jvm.internal.Ref

// Forwards the click together with the captured row data to MainActivity.
class MainActivityRowClickListener(
    val text: String,
    val value: Double?,
    val activity: MainActivity,
    val objectRef: Ref.ObjectRef<*>,
    val flag: Boolean,
    val secondText: String,
    val map: HashMap<*, *>
) : View.OnClickListener {

    /**
     * value may be null and is passed as is; objectRef is a shared box whose content onRowClick
     * can replace.
     */
    override fun onClick(view: View) {
        MainActivity.onRowClick(text, value, activity, objectRef, flag, secondText, map, view)
    }
}
