package com.lordalix.worklog

import android.content.DialogInterface
import android.widget.EditText

// Forwards the dialog button press together with the captured inputs to MainActivity.
class MainActivityDialogConfirmListener(
    val hoursInput: EditText,
    val activity: MainActivity,
    val hadHours: Boolean,
    val monthStr: String,
    val otInput: EditText,
    val day: String
) : DialogInterface.OnClickListener {

    /**
     * Only the EditTexts are read at press time; hadHours and both strings keep the values given at
     * construction.
     */
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        MainActivity.onDialogConfirm(hoursInput, activity, hadHours, monthStr, otInput, day, dialogInterface, which)
    }
}
