package com.lordalix.worklog

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Forwards the click together with the captured form inputs to MainActivity.
class MainActivityCheckFormClickListener(
    val phone: EditText,
    val code: EditText,
    val pwd: EditText,
    val name: EditText,
    val activity: MainActivity,
    val agree: CheckBox,
    val btn: TextView,
    val isBoss: Ref.BooleanRef
) : View.OnClickListener {

    /**
     * isBoss is a shared BooleanRef, so a value written during one click is still there when this
     * listener fires again.
     */
    override fun onClick(view: View) {
        MainActivity.onCheckFormClick(phone, code, pwd, name, activity, agree, btn, isBoss, view)
    }
}
