/*
 * Copies a received code into the field and ignores empty strings, so the existing input is kept.
 */
package com.lordalix.worklog

import android.widget.EditText

class ForgotScreenCodeCallback(private val code: EditText) : (String) -> Unit {
    override fun invoke(c: String) {
        if (c.isNotEmpty()) code.setText(c)
    }
}
