/*
 * Writes the code only when it is non-empty, so an empty result leaves current input untouched.
 */
package com.lordalix.worklog

import android.widget.EditText

/** 把回调得到的邀请码填入输入框（非空才填）。 */
internal class RegisterCodeFiller(
    private val code: EditText,
) : (String) -> Unit {
    override fun invoke(c: String) {
        if (c.isNotEmpty()) code.setText(c)
    }
}
