/*
 * Adds a heading and an explanation to the given card, saying the user has no team and keeps a
 * private ledger.
 */
package com.lordalix.worklog

import android.widget.LinearLayout

class PersonalTipCardBuilder(private val activity: MainActivity) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        card.addView(activity.label("你还没加入班组", 14f, activity.accent, true))
        card.addView(activity.label("现在记的是个人账本，只有你自己能看到。拿到老板的邀请码加入班组后，记录自动并进班里，老板也能对账、结工钱。", 12f, activity.sub))
    }
}
