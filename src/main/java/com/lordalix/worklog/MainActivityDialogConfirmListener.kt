package com.lordalix.worklog

import android.content.DialogInterface
import android.widget.EditText

// Forwards the dialog button press together with the captured inputs to MainActivity.
class MainActivityDialogConfirmListener(
    val firstInput: EditText,
    val activity: MainActivity,
    val flag: Boolean,
    val firstText: String,
    val secondInput: EditText,
    val secondText: String
) : DialogInterface.OnClickListener {

    /**
     * Only the EditTexts are read at press time; flag and both strings keep the values given at
     * construction.
     */
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        MainActivity.onDialogConfirm(firstInput, activity, flag, firstText, secondInput, secondText, dialogInterface, which)
    }
}
