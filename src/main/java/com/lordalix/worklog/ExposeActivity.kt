package com.lordalix.worklog

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/** 欠薪曝光台。 */
class ExposeActivity : AppCompatActivity() {
    companion object {
        fun start(ctx: Context) = ctx.startActivity(Intent(ctx, ExposeActivity::class.java))
    }
}
