/*
 * Reload action that actVerify runs after an approve. It redraws the kind list inside box through
 * loadAdminModuleReload.
 */
package com.lordalix.worklog

import android.widget.LinearLayout

class LoadAdminModuleApproveReload(private val box: LinearLayout, private val activity: MainActivity, private val kind: String) : () -> Unit {
    override fun invoke() {
        MainActivity.loadAdminModuleReload(box, activity, kind)
    }
}
