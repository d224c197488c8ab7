/*
 * Keeps the chat's scroll position on the newest message when its height changes, using the chat's
 * message column.
 */
package com.cymera.app

import android.content.Context
import android.widget.ScrollView

internal class ChatScrollView(context: Context, private val chat: MatchChatView) : ScrollView(context) {
    // Stays pinned to the newest message when resized (e.g. by the keyboard) if it was at the bottom.
    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        // An oldHeight of 0 means first layout. This uses the same 40 dp tolerance as the chat
        // view.
        val wasAtBottom = oldHeight == 0 || scrollY + oldHeight >= chat.messages.height - with(chat) { 40.dp }
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        if (wasAtBottom) post { fullScroll(FOCUS_DOWN) }
    }
}
