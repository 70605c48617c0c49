/*
 * Fills one admin review card from the record o. It adds a header with the name, role and status,
 * then the ID card number and phone, then up to two photo thumbnails, and approve and reject
 * buttons for pending items. The photos load asynchronously into views that are already in place.
 * The buttons call actVerify with a reload action that redraws the kind list in box.
 */
package com.lordalix.worklog

import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import org.json.JSONObject

/** 卡片 builder：缩略图/通过/驳回，每条审核一张。 */
class LoadAdminModuleCard(private val activity: MainActivity, private val o: JSONObject, private val stText: String, private val stColor: Int, private val st: String, private val box: LinearLayout, private val kind: String) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        val head = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        // The name label gets weight 1 and zero width, so it takes the free space and the status
        // label sits at the right. Any role other than "boss" is shown as a worker.
        head.addView(activity.label(o.optString("real_name") + "　" + (if (o.optString("role") == "boss") "老板" else "工人"), 15f, activity.text, true), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        head.addView(activity.label(stText, 12f, stColor, true))
        card.addView(head)
        card.addView(activity.label(o.optString("id_card") + "　" + o.optString("phone"), 12f, activity.sub))

        // 证件缩略图
        if (o.optBoolean("has_front") || o.optBoolean("has_back")) {
            val pics = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, activity.dp(8), 0, 0) }
            // Each call adds an ImageView right away with a placeholder color and starts a fetch.
            // The bitmap is filled in later by LoadAdminModuleThumb.
            fun thumb(s: String) {
                val iv = ImageView(activity).apply {
                    // Equal weights split the row width, so with one photo it fills the row and
                    // with two each takes half. The margin keeps them apart.
                    layoutParams = LinearLayout.LayoutParams(0, activity.dp(96), 1f).apply { marginEnd = activity.dp(8) }
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setBackgroundColor(Color.parseColor("#EEF3F1"))
                }
                // side is "front" or "back", and the record id chooses whose photo is requested.
                Api.bytesGet("/manage/verify/" + o.optInt("id") + "/photo?side=" + s, LoadAdminModuleThumb(activity, iv))
                pics.addView(iv)
            }
            if (o.optBoolean("has_front")) thumb("front")
            if (o.optBoolean("has_back")) thumb("back")
            card.addView(pics)
        }

        // Only pending records get the buttons. Records that are already decided show just their
        // status.
        if (st == "pending") {
            val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, activity.dp(8), 0, 0) }
            val ok = activity.button("通过", activity.primary).apply { layoutParams = LinearLayout.LayoutParams(0, activity.dp(38), 1f).apply { marginEnd = activity.dp(8) } }
            // After the verify call, the reload action redraws the list so the card shows the new
            // status.
            ok.setOnClickListener { activity.actVerify(o.optInt("id"), "approve", LoadAdminModuleApproveReload(box, activity, kind)) }
            val no = activity.button("驳回", activity.danger).apply { layoutParams = LinearLayout.LayoutParams(0, activity.dp(38), 1f) }
            no.setOnClickListener { activity.actVerify(o.optInt("id"), "reject", LoadAdminModuleRejectReload(box, activity, kind)) }
            row.addView(ok); row.addView(no)
            card.addView(row)
        }
    }
}
