/*
 * Builds one worker's monthly pay card from the money record m. It adds, in order, the name with
 * the net amount, a calculation line, an optional manual settlement line, the worker's
 * confirmation state, and the wage and advance figures. Views are appended in code order, so
 * screen order follows the code. When the activity's role is boss it also adds buttons that open
 * the advance screen, the settle dialog and the statement dialog for the same uid and name.
 */
package com.lordalix.worklog

import android.graphics.Color
import android.view.ViewGroup
import android.widget.LinearLayout
import org.json.JSONObject

class MoneyCardBuilder(
    private val activity: MainActivity,
    private val nm: String,
    private val m: JSONObject,
    private val uid: Int
) : (LinearLayout) -> Unit {

    override fun invoke(card: LinearLayout) {
        val row1 = LinearLayout(activity)
        // Weight 1 with zero width lets the name take the spare width and pushes the net amount to
        // the right edge.
        row1.addView(
            activity.label(nm, 16f, activity.text, true),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        // %.2f prints two decimals, so net 1234.5 shows as 1234.50 元; a missing net gives NaN from
        // optDouble.
        row1.addView(
            activity.label("%.2f 元".format(m.optDouble("net")), 16f, activity.primary, true)
        )
        card.addView(row1)

        // show_days wins over days when the key exists, and this one value feeds both the
        // calculation line and the settlement line.
        val showDays = if (m.has("show_days")) {
            m.optDouble("show_days")
        } else {
            m.optDouble("days")
        }

        // Example: hours 52.5, show_days 6, day_hours 8.75 and day_wage 300 give 工时 52.5 · 工日 6.0
        // · 一个工 8.8 小时/300.00 元, because %.1f rounds half up.
        val calcLine = "工时 %.1f · 工日 %.1f · 一个工 %.1f 小时/%.2f 元".format(
            m.optDouble("hours"),
            showDays,
            m.optDouble("day_hours"),
            m.optDouble("day_wage")
        )
        card.addView(activity.label(calcLine, 12f, activity.sub))

        // Only settled records get this line, which puts the manual wage beside auto_wage so the
        // two can be compared.
        if (m.optBoolean("settled")) {
            val note = m.optString("settle_note")
            // An empty note adds nothing; any other note is appended after a separator.
            val extra =
                if (note.isNullOrEmpty()) "" else " · $note"

            val settledLine =
                "老板已手工结算：%.1f 个工 / %.2f 元%s（自动算的是 %.2f 元）".format(
                    showDays,
                    m.optDouble("wage"),
                    extra,
                    m.optDouble("auto_wage")
                )

            card.addView(
                activity.label(settledLine, 12f, activity.accent, true)
            )
        }

        // An empty or missing confirmed_at means not yet confirmed; any other value is shown as is
        // and also picks the green colour below.
        val confirmedAt = m.optString("confirmed_at", "")

        val confirmLine =
            if (confirmedAt.isNotEmpty()) {
                "工人已核对：$confirmedAt"
            } else {
                "工人还没核对"
            }

        card.addView(
            activity.label(
                confirmLine,
                12f,
                if (confirmedAt.isNotEmpty()) Color.parseColor("#1E7D5A") else activity.sub,
                true
            )
        )

        // Uses the same weighting as row1: the wage fills the left side and the advance sits at
        // the right in warning colour.
        val row2 = LinearLayout(activity)
        row2.addView(
            activity.label("工钱 %.2f".format(m.optDouble("wage")), 13f, activity.text),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        row2.addView(
            activity.label("借支 %.2f".format(m.optDouble("advance")), 13f, activity.warn, true)
        )
        card.addView(row2)

        // Only the boss role gets the action buttons; every other role sees a read-only card.
        if (activity.role == "boss") {
            val row3 = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
            }

            val advanceBtn = activity.button(
                "记一笔借支",
                Color.parseColor("#E7ECEA"),
                activity.text
            ).apply {
                setOnClickListener {
                    activity.advanceScreen(uid, nm)
                }
            }

            // The button text and the flag passed to settleDialog both come from settled.
            val settleBtn = activity.button(
                if (m.optBoolean("settled")) "改结算" else "手动改本月结算",
                Color.parseColor("#FFF4E2"),
                Color.parseColor("#8A5A00")
            ).apply {
                setOnClickListener {
                    activity.settleDialog(uid, nm, m.optBoolean("settled"))
                }
            }

            // Weights 1 and 1.3 split the row about 43/57 between the two buttons, less the 6 dp
            // end margin.
            row3.addView(
                advanceBtn,
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginEnd = activity.dp(6)
                }
            )

            row3.addView(
                settleBtn,
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.3f)
            )

            card.addView(row3)

            card.addView(
                activity.button(
                    "发对账单给他核对",
                    Color.parseColor("#EAF3EE"),
                    activity.primary
                ).apply {
                    setOnClickListener {
                        activity.statementDialog(uid, nm)
                    }
                }
            )
        }
    }
}
