package com.lordalix.worklog

import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref

// Forwards the click together with the captured form inputs to MainActivity.
class MainActivityFormClickListener(
    val amountInput: EditText,
    val activity: MainActivity,
    val busy: Ref.IntRef,
    val dateInput: EditText,
    val noteInput: EditText,
    val uid: Int,
    val name: String
) : View.OnClickListener {

    /**
     * busy is a mutable box held by reference, so a value onFormClick stores persists into later
     * clicks.
     */
    override fun onClick(view: View) {
        MainActivity.onFormClick(amountInput, activity, busy, dateInput, noteInput, uid, name, view)
    }
}
