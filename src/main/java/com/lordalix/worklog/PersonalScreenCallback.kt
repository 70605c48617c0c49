package com.lordalix.worklog

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class PersonalScreenCallback {
    companion object {
        fun showResult(obj: JSONObject, pv: LinearLayout, activity: MainActivity, uid: Int, notifyHandler: ((JSONObject) -> Unit)?, nm: String, tot: Int,
                       work: LinearLayout, wage: Ref.DoubleRef, tableToast: Ref.IntRef, adv: LinearLayout, _r: Int, _sub: String) {
        }
    }
}
