/*
 * Returns an ID photo to its review card. A null payload or bytes that cannot be decoded leave the
 * ImageView on its placeholder background.
 */
package com.lordalix.worklog

import android.graphics.BitmapFactory
import android.widget.ImageView

/** 后台审核页的证件缩略图回传：bytes -> Bitmap -> 贴到 ImageView。 */
class LoadAdminModuleThumb(private val activity: MainActivity, private val iv: ImageView) : (ByteArray?) -> Unit {
    override fun invoke(bs: ByteArray?) {
        activity.runOnUiThread {
            if (bs == null) return@runOnUiThread
            val bmp = BitmapFactory.decodeByteArray(bs, 0, bs.size)
            if (bmp != null) iv.setImageBitmap(bmp)
        }
    }
}
