package com.lordalix.worklog

import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref

// Forwards the click together with the captured form inputs to MainActivity.
class MainActivityFormClickListener(
    val firstInput: EditText,
    val activity: MainActivity,
    val intRef: Ref.IntRef,
    val secondInput: EditText,
    val thirdInput: EditText,
    val number: Int,
    val text: String
) : View.OnClickListener {

    /**
     * intRef is a mutable box held by reference, so a value onFormClick stores persists into later
     * clicks.
     */
    override fun onClick(view: View) {
        MainActivity.onFormClick(firstInput, activity, intRef, secondInput, thirdInput, number, text, view)
    }
}
