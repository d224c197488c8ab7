/*
 * Builds a live chat panel for one match: a header with an online count, a tappable status line, a
 * scrolling message list, and a composer with an emoji menu and a send button. start() opens a
 * WebSocket through the shared client and sends a join frame once it opens. Each parsed server
 * frame is posted to receive() on the main thread. Incoming frames update a history capped at 50
 * messages, and renderMessages() redraws that history in full. A generation counter ties each
 * callback to the socket that produced it, so stop(), failed() and a new connect() make older
 * callbacks no-ops. Failures schedule reconnects with growing delays until stop() or a terminal
 * server frame.
 */
package com.cymera.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputFilter
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import java.net.Proxy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.collections.ArrayDeque

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * matchId is only used in the join frame. Nothing touches the network until start() is called.
 */
class MatchChatView(context: Context, private val matchId: Long) : LinearLayout(context) {
    private val language = AppLanguage.code(context)
    private fun tr(value: String) = AppLanguage.text(language, value)
    private val account = AccountApi(context)
    private val ui = Handler(Looper.getMainLooper())
    private val status = label(tr("Connecting…"), 11f, 0xFF99A8BE.toInt())
    private val online = label("", 11f, 0xFF99A8BE.toInt())
    internal val messages = LinearLayout(context).apply { orientation = VERTICAL }
    private val scroll = ChatScrollView(context, this).apply { isFillViewport = false; addView(messages) }
    private val input = EditText(context).apply {
        textSize = 13f; setTextColor(0xFFF1F5F9.toInt()); setHintTextColor(0xFF99A8BE.toInt())
        hint = tr("Send a message…"); maxLines = 3; filters = arrayOf(InputFilter.LengthFilter(300))
        background = null; minHeight = 42.dp; isSingleLine = false; setPadding(10.dp, 8.dp, 6.dp, 8.dp)
    }
    private val send = ChatIconView(context, "send", Color.WHITE).apply {
        contentDescription = tr("Send message")
        background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xFF7BC0FF.toInt(), 0xFF3994F1.toInt())).apply { shape = GradientDrawable.OVAL }
    }
    /**
     * Raw server message objects, oldest first. Every add site trims this to 50 entries.
     */
    private val history = ArrayDeque<JSONObject>()
    /**
     * Decides which messages are drawn as "You". When it is 0, no message counts as the user's
     * own.
     */
    private val blue = 0xFF70B7FF.toInt(); private var ownUserId = account.user()?.optLong("id") ?: 0L
    // Each connection attempt gets its own generation; callbacks from older sockets are ignored.
    @Volatile private var generation = 0; private var attempt = 0; @Volatile private var active = false; private var terminal = false
    /**
     * lastSent starts at -2000 so the first send passes the 2-second check even right after boot:
     * 500 - (-2000) = 2500. pendingText keeps the last sent text until the server echoes it back
     * or reports an error.
     */
    private var lastSent = -2_000L; private var connected = false; private var socket: WebSocket? = null; private var pendingText: String? = null
    /**
     * Re-checks its conditions because stop() or a terminal frame can arrive during the delay.
     */
    private val reconnect = Runnable { if (active && !terminal) connect() }
    /**
     * Truncates the result: 40.dp at density 2.625 is 105 px.
     */
    internal val Int.dp: Int get() = (this * resources.displayMetrics.density).toInt()
    private fun label(value: String, size: Float, color: Int) = TextView(context).apply { text = value; textSize = size; setTextColor(color) }
    init {
        orientation = VERTICAL; setPadding(18.dp, 4.dp, 18.dp, 12.dp); setBackgroundColor(0xFF111A2E.toInt())
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ChatIconView(context, "chat", blue), LinearLayout.LayoutParams(28.dp, 28.dp).apply { rightMargin = 9.dp })
            addView(label(tr("Match chat"), 17f, 0xFFF1F5F9.toInt()).apply { typeface = Typeface.DEFAULT_BOLD }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(online)
        }, LinearLayout.LayoutParams(-1, 50.dp))
        addView(View(context).apply { setBackgroundColor(0xFF30435F.toInt()) }, LinearLayout.LayoutParams(-1, 1.dp))
        // Tapping the status line drops the current socket and starts over with attempt reset to
        // 0, unless the chat is closed.
        status.setPadding(0, 6.dp, 0, 6.dp); status.setOnClickListener { if (!terminal) { stop(); start() } }; addView(status)
        scroll.isVerticalScrollBarEnabled = false; scroll.clipToPadding = false; scroll.setPadding(0, 6.dp, 0, 10.dp)
        addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        val composer = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(5.dp, 5.dp, 6.dp, 5.dp)
            background = GradientDrawable().apply { setColor(0xFF1C2B43.toInt()); cornerRadius = 28.dp.toFloat(); setStroke(1.dp, 0xFF4E6C90.toInt()) }
            val smile = ChatIconView(context, "smile", 0xFFBDCBE0.toInt()).apply { contentDescription = tr("Insert emoji") }
            smile.setOnClickListener {
            val popup = PopupMenu(context, smile)
            listOf("😀", "👏", "🔥", "⚽", "🏀", "🎉", "❤️", "👍").forEach { popup.menu.add(it) }
            popup.setOnMenuItemClickListener {
                // selectionStart is -1 when the field has no cursor, so the emoji is then inserted
                // at the start.
                val start = input.selectionStart.coerceAtLeast(0)
                input.text.insert(start, it.title)
                true
            }
            popup.show()
        }
            addView(smile, LinearLayout.LayoutParams(36.dp, 36.dp))
            addView(View(context).apply { setBackgroundColor(0xFF60708B.toInt()) }, LinearLayout.LayoutParams(1.dp, 22.dp).apply { leftMargin = 3.dp; rightMargin = 3.dp })
            addView(input, LinearLayout.LayoutParams(0, -2, 1f))
            addView(send, LinearLayout.LayoutParams(38.dp, 38.dp).apply { leftMargin = 4.dp })
        }
        // The composer stays disabled until a "joined" frame grants can_send.
        addView(composer, LinearLayout.LayoutParams(-1, -2).apply { topMargin = 6.dp }); setCanSend(false)
        send.setOnClickListener {
            val value = input.text.toString().trim()
            // Refuses sends before a join has succeeded or while sending is disabled, then refuses
            // blank text after trimming.
            if (!connected || !send.isEnabled) return@setOnClickListener
            if (value.isEmpty()) return@setOnClickListener
            // Allows at most one message per 2 seconds, measured from the last successful send.
            if (SystemClock.elapsedRealtime() - lastSent < 2_000L) {
                status.visibility = VISIBLE; status.text = tr("Please wait 2 seconds between messages."); return@setOnClickListener
            }
            // OkHttp's send returns false once the socket is closing or its queue is full. In that
            // case the input is kept and the rate-limit clock does not advance.
            val sent = socket?.send(JSONObject().put("type", "message").put("text", value).toString()) == true
            if (sent) { lastSent = SystemClock.elapsedRealtime(); pendingText = value; input.setText("") }
        }
    }
    /**
     * Ignored while already active or after a terminal frame. Resets the backoff so the first
     * delay is 1 second.
     */
    fun start() { if (!active && !terminal) { active = true; attempt = 0; connect() } }
    /**
     * Bumping generation invalidates callbacks already in flight, and removing the runnable
     * cancels any scheduled reconnect.
     */
    fun stop() { active = false; generation++; ui.removeCallbacks(reconnect); socket?.cancel(); socket = null; connected = false; setCanSend(false) }
    /**
     * Picks the hint: the send prompt when allowed, "Chat closed" after a terminal frame, and
     * otherwise the sign-in prompt.
     */
    private fun setCanSend(allowed: Boolean) {
        input.isEnabled = allowed; send.isEnabled = allowed; send.alpha = if (allowed) 1f else .4f
        input.hint = tr(if (allowed) "Send a message…" else if (terminal) "Chat closed" else "Sign in from Profile to send messages")
    }
    private fun connect() {
        if (!active || terminal) return
        // The new generation makes every callback from earlier sockets stale.
        val current = ++generation; status.visibility = VISIBLE
        status.text = tr(if (attempt == 0) "Connecting…" else "Reconnecting…")
        val request = Request.Builder().url("wss://chat.example/ws/").build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Cancels a socket that opens after stop() or after a newer connect().
                if (!active || current != generation) { webSocket.cancel(); return }
                // The join frame carries the match id and the chat token, or JSON null when there
                // is no token.
                webSocket.send(JSONObject().put("type", "join").put("match_id", matchId).put("token", account.chatToken() ?: JSONObject.NULL).toString())
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames over 131,072 characters are not parsed; the socket is cancelled instead.
                if (text.length > 131_072) { webSocket.cancel(); return }
                val data = runCatching { JSONObject(text) }.getOrNull() ?: return
                // Pings are answered on the socket thread itself, even for a stale generation. All
                // other frames go to the main thread.
                if (data.optString("type") == "ping") { webSocket.send("""{"type":"pong"}"""); return }
                ui.post { if (active && current == generation) receive(data) }
            }
            // Both failure and close route to failed(). Because failed() bumps generation, the
            // second of the two callbacks for the same socket does nothing.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { ui.post { failed(current) } }
            // Echoes the server's close code and reason to complete the close handshake.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, reason) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { ui.post { failed(current) } }
        })
    }
    private fun failed(current: Int) {
        // Runs only for the current socket of an active, non-terminal chat.
        if (!active || terminal || current != generation) return
        generation++; connected = false; setCanSend(false); status.visibility = VISIBLE
        status.text = tr("Chat disconnected · tap to retry")
        ui.removeCallbacks(reconnect)
        // Exponential backoff, capped at 30 seconds.
        ui.postDelayed(reconnect, minOf(1_000L shl minOf(attempt, 5), 30_000L)); attempt++
    }
    /**
     * Runs on the main thread only, through ui.post. Unknown frame types are ignored.
     */
    private fun receive(data: JSONObject) {
        when (data.optString("type")) {
            "presence" -> online.text = SpannableString("●  ${data.optInt("online")} online").apply { setSpan(ForegroundColorSpan(0xFF62D77D.toInt()), 0, 1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
            "joined" -> {
                // A successful join clears the backoff and replaces history. The server's user_id
                // wins over the locally stored account id.
                connected = true; attempt = 0; history.clear(); ownUserId = data.optLong("user_id", account.user()?.optLong("id") ?: 0L)
                data.optJSONArray("messages")?.let { items -> repeat(items.length()) { index -> items.optJSONObject(index)?.let { history.addLast(it) } } }
                // If the server sends, for example, 80 messages, the 30 oldest are dropped. The
                // view then scrolls to the newest.
                while (history.size > 50) history.removeFirst(); renderMessages(true); setCanSend(data.optBoolean("can_send"))
                status.text = tr(if (data.optBoolean("can_send")) "" else "Sign in from Profile to join the conversation.")
                status.visibility = if (data.optBoolean("can_send")) GONE else VISIBLE
            }
            "message" -> {
                // atBottom is measured before the new row is added. It counts anything within 40
                // dp of the end.
                val message = data.optJSONObject("message") ?: return
                val atBottom = scroll.scrollY + scroll.height >= messages.height - 40.dp
                history.addLast(message); while (history.size > 50) history.removeFirst()
                // The server's echo of the user's own text clears pendingText, so a later error
                // won't restore text that already went through.
                if (ownUserId > 0L && message.optLong("user_id") == ownUserId && message.optString("text") == pendingText) pendingText = null
                // Jumps to the newest message if the reader was already near the bottom or the
                // message is their own.
                renderMessages(atBottom || ownUserId > 0L && message.optLong("user_id") == ownUserId)
            }
            "user_updated" -> {
                val id = data.optLong("user_id"); val atBottom = scroll.scrollY + scroll.height >= messages.height - 40.dp
                // Edits the stored objects in place. A missing name keeps the old one.
                history.forEach { if (it.optLong("user_id") == id) { it.put("premium", data.optBoolean("premium")); it.put("name", data.optString("name", it.optString("name"))) } }
                renderMessages(atBottom)
            }
            "error" -> {
                status.visibility = VISIBLE; status.text = data.optString("message", "Chat unavailable")
                // Puts the unsent text back into an empty composer, then clears it either way.
                if (input.text.isEmpty()) { pendingText?.let { input.setText(it) } }; pendingText = null
                // These error codes end the chat for good. Other errors leave the connection
                // running.
                if (data.optString("code") in setOf("auth", "not_found", "invalid")) { terminal = true; stop(); setCanSend(false) }
            }
            "closed" -> {
                // Marking terminal before stop() keeps start(), reconnect and the status tap from
                // reopening the chat.
                history.clear(); messages.removeAllViews(); terminal = true; online.text = ""; stop()
                status.visibility = VISIBLE; status.text = tr("Chat closed"); input.setText(""); setCanSend(false)
            }
        }
    }
    /**
     * Rebuilds every row from history on each call, at most 50 rows.
     */
    private fun renderMessages(atBottom: Boolean) {
        messages.removeAllViews()
        if (history.isEmpty()) messages.addView(label(tr("No messages yet. Start the conversation."), 12f, 0xFF99A8BE.toInt()).apply { setPadding(0, 14.dp, 0, 14.dp) })
        history.forEach { message ->
            val mine = ownUserId > 0L && message.optLong("user_id") == ownUserId
            val row = LinearLayout(context).apply { orientation = VERTICAL; gravity = if (mine) Gravity.END else Gravity.START; setPadding(0, 9.dp, 0, 9.dp) }
            val meta = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
            val name = if (mine) "You" else message.optString("name")
            meta.addView(label(name, 13f, 0xFFE2E8F0.toInt()).apply { typeface = Typeface.DEFAULT_BOLD; maxLines = 1; maxWidth = 200.dp; ellipsize = TextUtils.TruncateAt.END })
            if (message.optBoolean("premium")) meta.addView(ChatIconView(context, "crown", 0xFFF3C969.toInt()).apply { contentDescription = "Premium member" }, LinearLayout.LayoutParams(20.dp, 20.dp).apply { leftMargin = 3.dp })
            // "time" is in seconds and is formatted as local 24-hour hours and minutes.
            meta.addView(label(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(message.optLong("time") * 1_000L)), 10f, 0xFF99A8BE.toInt()), LinearLayout.LayoutParams(-2, -2).apply { leftMargin = 10.dp })
            row.addView(meta, LinearLayout.LayoutParams(-2, -2).apply { gravity = if (mine) Gravity.END else Gravity.START })
            row.addView(label(message.optString("text"), 14f, 0xFFF1F5F9.toInt()).apply {
                // Caps bubble width at 82% of the screen width minus 58 dp. For example, 1080 px
                // at density 2.625 gives (411.4 - 58) × 0.82 ≈ 289.8 dp, which is 760 px.
                val display = resources.displayMetrics; val contentWidth = (display.widthPixels / display.density - 58f) * 0.82f
                maxWidth = (contentWidth * display.density).toInt(); setLineSpacing(2.dp.toFloat(), 1f)
                if (mine) { background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xFF58AAFF.toInt(), 0xFF3489DF.toInt())).apply { cornerRadius = 13.dp.toFloat() }; setPadding(13.dp, 9.dp, 13.dp, 9.dp) } else setPadding(0, 4.dp, 0, 0)
            }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = if (mine) 5.dp else 0; gravity = if (mine) Gravity.END else Gravity.START })
            messages.addView(row, LinearLayout.LayoutParams(-1, -2))
        }
        // The scroll is posted so it happens after the new rows have been laid out.
        if (atBottom) scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    companion object {
        /**
         * One client is shared by every chat view. It ignores the system proxy, and OkHttp sends
         * its own ping frames every 20 seconds.
         */
        private val client = OkHttpClient.Builder().proxy(Proxy.NO_PROXY).pingInterval(20, TimeUnit.SECONDS).build()
    }
}
