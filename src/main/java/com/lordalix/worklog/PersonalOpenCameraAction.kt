/*
 * When invoked, starts CameraActivity from the main activity with a plain explicit intent.
 */
package com.lordalix.worklog

import android.content.Intent

class PersonalOpenCameraAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, CameraActivity::class.java))
    }
}
