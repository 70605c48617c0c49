/*
 * Packs the arguments of PersonalScreenCallback.showResult into a Runnable, so the call can be
 * posted now and run later with exactly these values.
 */
package com.lordalix.worklog

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class PersonalScreenRunnable(
    private val obj: JSONObject,
    private val pv: LinearLayout,
    private val activity: MainActivity,
    private val uid: Int,
    private val notifyHandler: ((JSONObject) -> Unit)?,
    private val nm: String,
    private val tot: Int,
    private val work: LinearLayout,
    private val wage: Ref.DoubleRef,
    private val tableToast: Ref.IntRef,
    private val adv: LinearLayout,
    private val titleColor: Int,
    private val monthStr: String
) : Runnable {

    // Hands the captured values over to the personal screen's result handler on the UI thread.
    override fun run() {
        // wage and tableToast are Ref holders, so any change showResult makes to their element is
        // seen by every other holder of the same Ref object.
        PersonalScreenCallback.showResult(
            obj,
            pv,
            activity,
            uid,
            notifyHandler,
            nm,
            tot,
            work,
            wage,
            tableToast,
            adv,
            titleColor,
            monthStr
        )
    }
}
