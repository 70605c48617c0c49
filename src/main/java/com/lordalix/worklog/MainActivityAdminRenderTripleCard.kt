/*
 * Fills an admin stat card: first is a large bold value drawn in colour third, and second is a
 * small caption in the sub colour.
 */
package com.lordalix.worklog

import android.widget.LinearLayout

internal class MainActivityAdminRenderTripleCard(val activity: MainActivity, val x: Triple<String, String, Int>) : Function1<LinearLayout, Unit> {

    override fun invoke(card: LinearLayout) {
        card.addView(activity.label(x.first, 22f, x.third, true))
        card.addView(activity.label(x.second, 10.5f, activity.sub))
    }
}
