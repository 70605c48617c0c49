/*
 * Click action that opens the admin module for its kind through MainActivity.adminModule.
 */
package com.lordalix.worklog

internal class MainActivityAdminRenderModuleCard(val activity: MainActivity, val kind: String) : Function0<Unit> {

    override fun invoke() {
        activity.adminModule(kind)
    }
}
