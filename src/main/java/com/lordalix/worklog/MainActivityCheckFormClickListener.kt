package com.lordalix.worklog

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Forwards the click together with the captured form inputs to MainActivity.
class MainActivityCheckFormClickListener(
    val firstInput: EditText,
    val secondInput: EditText,
    val thirdInput: EditText,
    val fourthInput: EditText,
    val activity: MainActivity,
    val checkBox: CheckBox,
    val textView: TextView,
    val flag: Ref.BooleanRef
) : View.OnClickListener {

    /**
     * flag is a shared BooleanRef, so a value written during one click is still there when this
     * listener fires again.
     */
    override fun onClick(view: View) {
        MainActivity.onCheckFormClick(firstInput, secondInput, thirdInput, fourthInput, activity, checkBox, textView, flag, view)
    }
}
