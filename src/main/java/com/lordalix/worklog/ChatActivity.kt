package com.lordalix.worklog

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/** 聊天：peerId 为 0 是自己班组的群聊，否则和这个人单聊。 */
class ChatActivity : AppCompatActivity() {
    companion object {
        fun start(ctx: Context, peerId: Int, peerName: String) =
            ctx.startActivity(Intent(ctx, ChatActivity::class.java).putExtra("peer_id", peerId).putExtra("peer_name", peerName))
    }
}
