/*
 * Builds and manages an account screen as a FrameLayout that rebuilds its whole view tree from the
 * current mode string whenever state changes. Users sign in with Google through Credential
 * Manager, or through a Patreon browser flow that is polled until it completes. Signed-in users
 * get a profile card, a Telegram membership card, edit and password forms, and sign-out. Most
 * server calls go through task, which runs AccountApi.execute on the executor, posts the result
 * back through the handler and covers the screen with a blocking mask meanwhile. The shared busy
 * flag lets only one request run at a time, disposed stops callbacks from touching views after
 * detach (a task still removes its own mask), and feedback always points at the message view of
 * the latest draw.
 */
package com.cymera.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsIntent
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

import java.util.concurrent.ExecutorService

import org.json.JSONObject

/**
 * Account screen for an activity. dark picks the color palette, and every label is passed through
 * tr with language. continueAsGuest runs from the welcome page's guest link. Callbacks that run on
 * executor threads reach views only through handler.post. The init block draws at once, so a
 * stored session opens on the profile page and no session opens on the sign-in page.
 */
class AccountScreen(
    private val activity: Activity,
    private val api: AccountApi,
    private val dark: Boolean,
    private val language: String,
    private val executor: ExecutorService,
    private val handler: Handler,
    private val continueAsGuest: () -> Unit
) : FrameLayout(activity) {
    /**
     * Palette: dark picks the variant of each theme-dependent color, while red and muted are the
     * same in both themes.
     */
    private val red = 0xFFDF171F.toInt()
    private val ink = if (dark) 0xFFF1F1F3.toInt() else 0xFF202127.toInt()
    private val muted = 0xFF777C87.toInt()
    private val surface = if (dark) 0xFF202126.toInt() else Color.WHITE
    private val border = if (dark) 0xFF35363D.toInt() else 0xFFE5E6EB.toInt()
    private val pink = if (dark) 0xFF40252A.toInt() else 0xFFFFEBED.toInt()
    /**
     * Screen state, one of "login", "register", "forgot", "profile", "edit" or "password". draw
     * reads it, and a profile mode without a session falls back to login.
     */
    internal var mode = if (api.hasSession()) "profile" else "login"
    /**
     * Both are replaced on every draw, so they always refer to the views on screen. error writes
     * into whichever feedback the last draw created.
     */
    private lateinit var body: LinearLayout
    private lateinit var feedback: TextView
    /**
     * Holds the mask of the running task. It is cleared when the task finishes and on every draw,
     * because draw removes all children.
     */
    private var overlay: FrameLayout? = null
    /**
     * True while a task request, the Google picker or the Patreon start runs. Buttons, links and
     * back presses check it, and task refuses to start a second request while it is set.
     */
    internal var busy = false
    /**
     * Set on detach and cleared on attach. Posted callbacks check it before touching views, after
     * a task has removed its mask.
     */
    internal var disposed = false
    /**
     * Makes sure the session refresh on attach happens once per instance, not on every re-attach.
     */
    private var initialCheck = false
    /**
     * Keeps at most one Patreon poll in flight. Without it, focus changes, attach and the 5-second
     * timer would start polls in parallel.
     */
    private var pollingPatreon = false
    /**
     * True while a membership refresh runs. The card reads it to show a spinner, and its buttons
     * ignore taps while it is set.
     */
    private var checkingTelegram = false

    /**
     * Draws at construction so the view has content before it is attached.
     */
    init {
        draw()
    }
    /**
     * Converts density-independent units to pixels and truncates the result. At density 2.75,
     * dp(20) gives 55 and dp(1) gives 2.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    /**
     * Looks up the display text for an English key in the screen's language.
     */
    private fun tr(value: String) = AppLanguage.text(language, value)
    /**
     * Rounded-rectangle background with a radius in dp and an optional 1dp border in the border
     * color.
     */
    private fun shape(color: Int, radius: Int = 20, stroke: Boolean = false) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radius).toFloat()
            if (stroke) setStroke(dp(1), border)
        }
    /**
     * Every value goes through tr, so callers pass English keys. User names, emails and icon
     * symbols also pass through it.
     */
    private fun text(value: String, size: Float = 14f, color: Int = ink, bold: Boolean = false) = TextView(activity).apply {
        text = tr(value)
        setTextSize(size)
        setTextColor(color)
        typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
    }
    /**
     * Width is always MATCH_PARENT. A height of zero or more is taken as dp, and negative values
     * are layout constants passed through unchanged. Example: params(48, 20) is 48dp tall with a
     * 20dp top margin, while the default -2 stays WRAP_CONTENT.
     */
    private fun params(height: Int = ViewGroup.LayoutParams.WRAP_CONTENT, top: Int = 0) =
        LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, if (height >= 0) dp(height) else height).apply {
        topMargin = dp(top)
    }

    /**
     * Attaching marks the screen live again and resumes a pending Patreon check before anything
     * else runs.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        disposed = false
        // Resume any pending Patreon sign-in check.
        pollPatreon()
        // Refreshes the user with "me" and then the Telegram status. The second task starts inside
        // the first one's success callback because task returns at once while busy is set, and
        // busy is cleared before success runs.
        if (!initialCheck && api.hasSession()) {
            initialCheck = true
            task("me") {
                draw()
                task("telegram_status") { draw() }
            }
        }
    }

    /**
     * Marks the screen disposed before detaching, so late callbacks skip their view updates.
     */
    override fun onDetachedFromWindow() {
        disposed = true
        super.onDetachedFromWindow()
    }

    /**
     * Focus comes back to the window when the user returns from the browser, which restarts
     * Patreon polling if a sign-in is still pending.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) pollPatreon()
    }

    // Signs in through the system Google account picker via Credential Manager
    // and exchanges the returned ID token for an app session.
    private fun startGoogle() {
        // google_begin asks the server for the client ID used to build the Google option. The
        // picker only opens if that request succeeds.
        task("google_begin") { config ->
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(
                    GetSignInWithGoogleOption.Builder(config.getString("client_id")).build()
                )
                .build()
            // task has already cleared busy before this callback runs, so busy is set again to
            // block other actions while the system picker is open. Both picker callbacks clear it.
            busy = true
            // The executor argument posts each callback to handler, so onResult and onError run
            // where views can be changed.
            CredentialManager.create(activity).getCredentialAsync(
                activity,
                request,
                null,
                { command -> handler.post(command) },
                object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                    override fun onResult(result: GetCredentialResponse) {
                        busy = false
                        if (disposed) return
                        val credential = result.credential
                        // Only a CustomCredential of the Google ID token type is accepted. Any
                        // other credential, or a failure in createFrom, shows an error and returns
                        // without contacting the server.
                        val token = runCatching {
                            check(credential is CustomCredential &&
                                credential.type ==
                                GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)
                            GoogleIdTokenCredential.createFrom(credential.data).idToken
                        }.getOrElse {
                            error("Google did not return a valid sign-in credential.")
                            return
                        }
                        // The ID token is exchanged for a session through google_login, and on
                        // success the screen switches to profile.
                        task("google_login", JSONObject().put("id_token", token)) {
                            mode = "profile"
                            draw()
                        }
                    }

                    // busy is cleared before the disposed check, so a detached screen does not
                    // stay locked.
                    override fun onError(e: GetCredentialException) {
                        busy = false
                        if (disposed) return
                        // A user cancellation shows no error.
                        if (e !is GetCredentialCancellationException) {
                            error(e.message ?: "Could not sign in with Google.")
                        }
                    }
                }
            )
        }
    }

    // Opens the Patreon sign-in page in a Custom Tab, then polls for completion.
    private fun startPatreon() {
        // Sets busy directly instead of going through task, so no mask appears while beginPatreon
        // runs. Taps are still ignored because every control checks busy.
        if (busy) return
        busy = true
        executor.execute {
            val result = runCatching { api.beginPatreon() }
            handler.post {
                busy = false
                // busy is cleared first. Results that arrive after detach, or while the activity
                // is finishing, are then dropped.
                if (disposed || activity.isFinishing) return@post
                result.onSuccess { data ->
                    runCatching {
                        // browser_url from the server opens in a Custom Tab. A missing key or a
                        // failed launch lands in onFailure, and its error stays on screen.
                        CustomTabsIntent.Builder().build().launchUrl(
                            activity,
                            Uri.parse(data.getString("browser_url"))
                        )
                    }.onFailure { error("Could not open your browser.") }.onSuccess {
                        feedback.text = "Complete sign-in in your browser, then return here."
                        feedback.setTextColor(muted)
                        feedback.visibility = VISIBLE
                    }
                    // Polling starts right away and only sends a request if api reports a pending
                    // Patreon sign-in.
                    pollPatreon()
                }.onFailure { error(it.message ?: "Could not start sign-in.") }
            }
        }
    }

    /**
     * Returns without a request if the screen is detached, a poll is already running, or nothing
     * is pending. Calls from attach, focus and the timer can therefore overlap without stacking
     * requests.
     */
    private fun pollPatreon() {
        if (disposed || pollingPatreon || !api.hasPatreonPending()) return
        pollingPatreon = true
        executor.execute {
            val result = runCatching { api.pollPatreon() }
            handler.post {
                pollingPatreon = false
                if (disposed || activity.isFinishing) return@post
                result.onSuccess { data ->
                    if (!data.optBoolean("pending")) {
                        mode = "profile"
                        draw()
                        Toast.makeText(activity, "Signed in", Toast.LENGTH_SHORT).show()
                    }
                }.onFailure {
                    // Only 401, 409 and 422 failures are shown. Other failures, such as network
                    // errors, stay silent, and polling continues while a sign-in is still pending.
                    if (it is AccountException && it.status in setOf(401, 409, 422)) {
                        error(it.message ?: "Please try again.")
                    }
                }
                // Keep polling while the sign-in is still pending.
                if (api.hasPatreonPending()) handler.postDelayed({ pollPatreon() }, 5_000)
            }
        }
    }
    /**
     * Adds the top row to body: a red rounded badge with the profile icon, and a weighted column
     * holding title and subtitle. "Create account" gets a 25sp title instead of 28sp. body must
     * already exist, so it is called only from inside a draw.
     */
    private fun header(title: String, subtitle: String) {
        val row = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(20), dp(18), dp(16), dp(14))
        }
        row.addView(FrameLayout(activity).apply {
            background = shape(red)
            addView(ImageView(activity).apply {
                setImageResource(R.drawable.ic_profile_outline)
                imageTintList = ColorStateList.valueOf(Color.WHITE)
            }, FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER))
        }, LinearLayout.LayoutParams(dp(62), dp(62)))
        row.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), 0, 0, 0)
            addView(text(title, if (title == "Create account") 25f else 28f, bold = true))
            addView(text(subtitle, 15f, muted), params(top = 3))
        }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        body.addView(row)
    }

    /**
     * Rounded bordered surface used as the container for forms and account rows.
     */
    private fun card(): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        background = shape(surface, 22, true)
        setPadding(dp(14), dp(16), dp(14), dp(16))
    }

    /**
     * Adds a bold label and a bordered input row to card, and returns the EditText so the caller
     * can read it when a button is pressed. The label has no top margin only when card is still
     * empty, so the first field sits flush. password takes precedence over email for both the hint
     * and the input type.
     */
    private fun field(
        card: LinearLayout,
        label: String,
        password: Boolean = false,
        email: Boolean = false,
        value: String = ""
    ): EditText {
        card.addView(
            text(label, 14f, bold = true),
            params(top = if (card.childCount == 0) 0 else 14)
        )
        val frame = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = shape(surface, 12, true)
        }
        val input = EditText(activity).apply {
            setText(value)
            setTextSize(14f)
            setTextColor(ink)
            setHintTextColor(muted)
            setSingleLine(true)
            hint = tr(
                when {
                    password -> "Enter your password"
                    email -> "Enter your email"
                    else -> "Enter your name"
                }
            )
            setBackground(null)
            setPadding(dp(12), 0, dp(8), 0)
            inputType = if (password) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else if (email) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            }
            // The toggle below checks this transformation method to decide whether the text is
            // hidden.
            if (password) transformationMethod = PasswordTransformationMethod.getInstance()
            // The autofill property exists only from API 26, so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                importantForAutofill = IMPORTANT_FOR_AUTOFILL_YES
            }
        }
        frame.addView(input, LinearLayout.LayoutParams(0, dp(48), 1f))
        if (password) {
            val toggle = ImageView(activity).apply {
                setImageResource(R.drawable.ic_visibility_outline)
                imageTintList = ColorStateList.valueOf(muted)
                setPadding(dp(10), dp(10), dp(10), dp(10))
                contentDescription = "Show or hide password"
                setOnClickListener {
                    // hidden is true while the password is masked. A tap removes the mask and
                    // marks the icon selected and fully opaque. A second tap restores the mask and
                    // dims the icon to 60%.
                    val hidden = input.transformationMethod is PasswordTransformationMethod
                    input.transformationMethod =
                        if (hidden) null else PasswordTransformationMethod.getInstance()
                    // Puts the cursor back at the end of the text after the transformation
                    // changes.
                    input.setSelection(input.text.length)
                    isSelected = hidden
                    alpha = if (hidden) 1f else .6f
                }
            }
            frame.addView(toggle, LinearLayout.LayoutParams(dp(44), dp(48)))
        }
        card.addView(frame, params(top = 7))
        return input
    }

    /**
     * Red 48dp button with a 20dp top margin. Clicks are ignored while busy, so a request cannot
     * be started twice.
     */
    private fun button(card: LinearLayout, value: String, onClick: () -> Unit) {
        card.addView(text(value, 15f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER
            background = shape(red, 15)
            setOnClickListener { if (!busy) onClick() }
        }, params(48, 20))
    }

    /**
     * Text link in red. Like button, it ignores clicks while busy.
     */
    private fun link(card: LinearLayout, value: String, onClick: () -> Unit) {
        card.addView(text(value, 14f, red, true).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(12), 0, dp(12))
            setOnClickListener { if (!busy) onClick() }
        }, params(top = 8))
    }

    /**
     * Switches mode and rebuilds the screen. Anything typed into the old fields is discarded.
     */
    private fun showMode(value: String) {
        mode = value
        draw()
    }

    /**
     * Returns true when this screen handled the back press. While busy, the press is swallowed so
     * a running request is not abandoned. edit and password go back to profile, forgot and
     * register go back to login, and profile and login return false so the caller can handle it.
     */
    fun handleBack(): Boolean {
        if (busy) return true
        return when (mode) {
            "edit", "password", "forgot", "register" -> {
                mode = if (mode == "edit" || mode == "password") "profile" else "login"
                draw()
                true
            }
            else -> false
        }
    }

    /**
     * Shows a red, translated message on the current feedback view. Callers that redraw must do it
     * before calling error, or the message lands on a view that is no longer shown.
     */
    internal fun error(value: String) {
        feedback.text = tr(value)
        feedback.setTextColor(red)
        feedback.visibility = VISIBLE
    }

    /**
     * Accepts at least 8 UTF-16 characters and at most 72 bytes as UTF-8. Example: 40 ASCII
     * characters pass at 40 bytes, but 40 copies of "é" make 80 bytes and fail.
     */
    private fun valid(value: String) = value.length >= 8 && value.toByteArray().size <= 72

    // Sign-in entry page: benefits, the Google button, policies and guest access.
    private fun drawGoogleWelcome() {
        header("Profile", "Sign in to CymeRa")
        val benefits = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(4), dp(20), dp(2))
        }
        // Each benefit is a decorative symbol in a pink rounded square, hidden from accessibility,
        // next to a weighted text column.
        listOf(
            "\u2606" to "Save your favorite matches",
            "\u25f7" to "Get match reminders",
            "\u25a5" to "Follow live scores and match stats"
        ).forEach { (icon, benefit) ->
            benefits.addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(text(icon, 22f, red, true).apply {
                    gravity = Gravity.CENTER
                    background = shape(pink, 18)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LinearLayout.LayoutParams(dp(36), dp(36)))
                addView(
                    text(benefit, 14f).apply { setPaddingRelative(dp(12), 0, 0, 0) },
                    LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                )
            }, params(top = 10))
        }
        body.addView(benefits)

        val actions = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(18), dp(20), 0)
        }
        body.addView(actions)
        // The welcome page creates its own feedback view above the Google button, so errors from
        // startGoogle and from task show up here.
        feedback = text("", 13f, red).apply { visibility = GONE }
        actions.addView(feedback)
        actions.addView(
            text("Sign in with Google", 16f, ink, true).apply {
                gravity = Gravity.CENTER
                background = shape(surface, 14, true)
                isFocusable = true
                // This button does not check busy itself. startGoogle calls task, which returns at
                // once while busy is set.
                setOnClickListener { startGoogle() }
            },
            params(54)
        )
        link(actions, "Terms and Privacy Policy") { showPolicies() }
        // Hands control back to the caller without creating a session.
        link(actions, "Continue as guest") { continueAsGuest() }
    }

    /**
     * Rebuilds the screen from scratch: all children, including any task mask, are removed, and a
     * new scrolling body is created. login and register both show the Google welcome page. Every
     * other mode builds a header, a feedback view and that mode's content. Field contents do not
     * survive a redraw.
     */
    internal fun draw() {
        removeAllViews()
        overlay = null
        body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, dp(24))
        }
        addView(ScrollView(activity).apply {
            isFillViewport = true
            addView(body, ViewGroup.LayoutParams(-1, -2))
        }, LayoutParams(-1, -1))
        // The cached user may be null, in which case the name and email below fall back to empty
        // strings.
        val user = api.user()
        // A profile mode left without a session, for example after logout or an expired session,
        // shows the sign-in page.
        if (mode == "profile" && !api.hasSession()) mode = "login"
        if (mode == "login" || mode == "register") {
            drawGoogleWelcome()
            return
        }
        val title = when (mode) {
            "register" -> "Create account"
            "forgot" -> "Reset password"
            "edit" -> "Edit profile"
            "password" -> "Change password"
            "profile" -> "Profile"
            else -> "Sign in"
        }
        val subtitle = when (mode) {
            "register" -> "Join CymeRa"
            "forgot" -> "Get back into your account"
            "edit", "profile" -> "Your CymeRa account"
            "password" -> "Keep your account secure"
            else -> "Welcome to CymeRa"
        }
        header(title, subtitle)
        val form = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(17), dp(12), dp(17), 0)
        }
        body.addView(form)
        feedback = text("", 13f, red).apply {
            visibility = GONE
            setPadding(dp(8), dp(6), dp(8), dp(12))
        }
        form.addView(feedback)
        // The profile page ends with its own return, so the form-card code below only runs for
        // edit, password and forgot.
        if (mode == "profile") {
            val profile = card().apply {
                addView(LinearLayout(activity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(ImageView(activity).apply {
                        setImageResource(R.drawable.ic_profile_outline)
                        imageTintList = ColorStateList.valueOf(red)
                        background = shape(pink, 50)
                        setPadding(dp(13), dp(13), dp(13), dp(13))
                    }, LinearLayout.LayoutParams(dp(60), dp(60)))
                    addView(LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(dp(12), 0, 0, 0)
                        addView(text(user?.optString("name") ?: "", 19f, bold = true))
                        addView(
                            text(user?.optString("email") ?: "", 13f, muted),
                            params(top = 3)
                        )
                    }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                })
            }
            form.addView(profile)
            form.addView(text("Account", 12f, red, true), params(top = 22))
            // The Telegram card reads the cached status at draw time, so a status change shows up
            // only after another draw.
            form.addView(telegramCard(), params(top = 9))
            drawAction(form, "Edit profile", "Update your name and details") { showMode("edit") }
            drawAction(form, "Change password", "Keep your account secure") { showMode("password") }
            form.addView(card().apply {
                addView(LinearLayout(activity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(ImageView(activity).apply {
                        setImageResource(R.drawable.ic_account_logout)
                        background = shape(pink, 13)
                        setPadding(dp(11), dp(11), dp(11), dp(11))
                    }, LinearLayout.LayoutParams(dp(44), dp(44)).apply {
                        marginEnd = dp(10)
                    })
                    addView(text("Sign out", 15f, red, true))
                })
                // Taps while busy do nothing. Confirming runs logout, and the sign-in page appears
                // only after it succeeds.
                setOnClickListener {
                    if (!busy) AlertDialog.Builder(activity)
                        .setMessage(tr("Sign out") + "?")
                        .setNegativeButton(tr("Cancel"), null)
                        .setPositiveButton(tr("Sign out")) { _, _ -> task("logout") {
                            mode = "login"; draw()
                        } }.show()
                }
            }, params(top = 18))
            return
        }
        // Section label followed by one card that the mode-specific fields below fill in.
        form.addView(text(if (mode == "register") "Your details" else "Account", 12f, red, true), params(top = 3))
        val card = card()
        form.addView(card, params(top = 10))
        when (mode) {
            "password" -> {
                val current = field(card, "Current password", password = true)
                val next = field(card, "New password", password = true)
                val confirm = field(card, "Confirm password", password = true)
                button(card, "Save changes") { 
                    // The checks run in order and stop at the first failure, with length before
                    // matching. Example: "short" fails the length rule even when the confirmation
                    // matches. The current password is not checked here and is sent to the server
                    // as typed.
                    if (!valid(next.text.toString())) { error("Use at least 8 characters (maximum 72 bytes)."); return@button }
                    if (next.text.toString() != confirm.text.toString()) { error("Passwords do not match."); return@button }
                    // On success the profile returns with a confirmation toast. A failure stays on
                    // this form with the error shown.
                    task("change_password", JSONObject()
                        .put("current_password", current.text.toString())
                        .put("new_password", next.text.toString())) { mode = "profile"; draw(); Toast.makeText(activity, tr("Password updated."), Toast.LENGTH_SHORT).show() }
                }
                link(form, "Cancel") { showMode("profile") }
            }
            "edit" -> {
                // The name field is prefilled from the cached user. The email is shown as plain
                // text because only the name is sent.
                val name = field(card, "Name", value = user?.optString("name") ?: "")
                card.addView(text(user?.optString("email") ?: "", 13f, muted), params(top = 14))
                // The name is trimmed before sending, so "  x  " is sent as "x".
                button(card, "Save changes") { task("profile", JSONObject().put("name", name.text.toString().trim())) { mode = "profile"; draw() } }
                link(form, "Cancel") { showMode("profile") }
            }
            "forgot" -> {
                val email = field(card, "Email", email = true)
                button(card, "Send reset link") {
                    // On success the server's message is shown in ink color instead of red. The
                    // mode stays on forgot so the message stays visible.
                    task("forgot_password", JSONObject().put("email", email.text.toString().trim())) {
                        feedback.text = it.optString("message"); feedback.setTextColor(ink); feedback.visibility = VISIBLE
                    }
                }
                // Returns to the sign-in page, which for login mode is the Google welcome page.
                link(form, "Sign in") { showMode("login") }
            }
        }
    }
    /**
     * Adds a tappable card with an icon, title, detail and chevron to form. The edit drawable is
     * used only when title is exactly "Edit profile", and the lock drawable for anything else.
     */
    private fun drawAction(form: LinearLayout, title: String, detail: String, action: () -> Unit) {
        form.addView(card().apply {
            addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(ImageView(activity).apply {
                    setImageResource(
                        if (title == "Edit profile") R.drawable.ic_account_edit
                        else R.drawable.ic_account_lock
                    )
                    background = shape(pink, 13)
                    setPadding(dp(11), dp(11), dp(11), dp(11))
                }, LinearLayout.LayoutParams(dp(44), dp(44)).apply { marginEnd = dp(10) })
                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(text(title, 15f, bold = true))
                    addView(text(detail, 12f, muted), params(top = 4))
                }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                addView(text("\u203a", 25f, muted))
            })
            // The whole card is the click target, and clicks are ignored while busy.
            setOnClickListener { if (!busy) action() }
        }, params(top = 9))
    }

    // Tinted icon for the membership card, hidden from accessibility services.
    private fun membershipIcon(resource: Int, tint: Int, size: Int = 24) =
        ImageView(activity).apply {
            setImageResource(resource)
            imageTintList = ColorStateList.valueOf(tint)
            // These default params are replaced whenever a caller passes its own params to
            // addView.
            layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

    /**
     * Adds a 1dp line in the border color with a top margin in dp.
     */
    private fun divider(parent: LinearLayout, top: Int = 10) {
        parent.addView(View(activity).apply { setBackgroundColor(border) }, params(1, top))
    }

    /**
     * Asks for confirmation, then runs telegram_unlink and redraws so the card shows the unlinked
     * state.
     */
    private fun unlinkTelegram() {
        AlertDialog.Builder(activity)
            .setTitle(tr("Unlink Telegram?"))
            .setMessage(tr("This removes the Telegram association from this app account."))
            .setPositiveButton(tr("Unlink")) { _, _ ->
                task("telegram_unlink") { draw() }
            }
            .setNegativeButton(tr("Cancel"), null)
            .show()
    }

    /**
     * Requests a link from the server and redraws first, so the card reflects any new pending
     * state. The link opens only when it starts with the expected Telegram prefix; otherwise an
     * error is shown and nothing is launched.
     */
    private fun linkTelegram() {
        task("telegram_link") { data ->
            draw()
            val url = data.optString("link_url")
            if (!url.startsWith("https://t.me/SampleLinkHelper?start=")) {
                error("Invalid Telegram link")
                return@task
            }
            runCatching {
                // If no app can handle the link, the launch fails and an error is shown instead.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }.onFailure { error("Could not open Telegram.") }
        }
    }

    /**
     * Refreshes membership without task, so no blocking mask appears. checkingTelegram keeps
     * checks from running in parallel, and the immediate draw switches the card to its spinner and
     * "Checking…" label.
     */
    private fun checkTelegram() {
        if (busy || checkingTelegram) return
        checkingTelegram = true
        draw()
        executor.execute {
            val result = runCatching {
                // Calls telegram_status with refresh set to true.
                api.execute("telegram_status", JSONObject().put("refresh", true))
            }
            handler.post {
                checkingTelegram = false
                // The result is dropped if the user left the profile meanwhile, so a late reply
                // does not replace another page. If the check ended the session, the sign-in page
                // is drawn, and error comes after draw so the message lands in the new feedback
                // view.
                if (disposed || activity.isFinishing || mode != "profile") return@post
                if (!api.hasSession()) mode = "login"
                draw()
                result.onFailure { error(it.message ?: "Could not check membership.") }
            }
        }
    }

    /**
     * Builds the membership card from the cached telegram JSON, where a null object counts as not
     * linked. member and verificationError only count when linked. Example: linked true, member
     * true and checked_at 0 give verificationError, so the title reads "Check unavailable" in
     * warning colors while the action button still reads "Open channel".
     */
    private fun telegramCard(): LinearLayout {
        val telegram = api.telegram()
        val linked = telegram?.optBoolean("linked") == true
        val pending = telegram?.optBoolean("pending_confirmation") == true
        val member = linked && telegram.optBoolean("member")
        val verificationError = linked &&
            (telegram.optBoolean("verification_error") ||
                telegram.optLong("checked_at", 0L) == 0L)
        return card().apply {
            addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(membershipIcon(R.drawable.ic_telegram_plane, Color.WHITE, 22).apply {
                    background = shape(0xFF28A9E9.toInt(), 10)
                    setPadding(dp(6), dp(6), dp(6), dp(6))
                }, LinearLayout.LayoutParams(dp(32), dp(32)).apply {
                    marginEnd = dp(12)
                })
                addView(
                    text("Telegram membership", 16f, bold = true),
                    LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                )
                addView(membershipIcon(R.drawable.ic_more_vertical, muted, 20).apply {
                    contentDescription = tr("Telegram options")
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                    setPadding(dp(8), dp(8), dp(8), dp(8))
                    // The overflow menu always offers Check status. Unlink appears only when an
                    // account is linked or waiting for confirmation.
                    setOnClickListener { anchor ->
                        PopupMenu(activity, anchor).apply {
                            menu.add(tr("Check status")).setOnMenuItemClickListener {
                                checkTelegram()
                                true
                            }
                            if (linked || pending) {
                                menu.add(tr("Unlink Telegram")).setOnMenuItemClickListener {
                                    if (!busy) unlinkTelegram()
                                    true
                                }
                            }
                            show()
                        }
                    }
                }, LinearLayout.LayoutParams(dp(36), dp(36)))
            })
            divider(this)
            // While a confirmation is pending, the pending_ fields describe the account being
            // linked, not the stored one.
            val identityKey = if (pending) "pending_id" else "telegram_id"
            // Prefers the username, shown as "@name", and otherwise the ID, shown as "ID 123".
            // Blank values and the text "null", which optString gives for a JSON null, are
            // skipped. With neither, the row shows "Connect Telegram".
            val displayValue = telegram?.optString(
                if (pending) "pending_username" else "username"
            )?.takeUnless { it.isBlank() || it == "null" }?.let { "@$it" }
                ?: telegram?.optString(identityKey)
                    ?.takeUnless { it.isBlank() || it == "null" }?.let { "ID $it" }
            addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(membershipIcon(R.drawable.ic_membership_link, muted), LinearLayout.LayoutParams(dp(24), dp(24)).apply {
                    marginEnd = dp(12)
                })
                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    // Long names are cut to one line with an ellipsis.
                    addView(text(displayValue ?: "Connect Telegram", 14f, bold = true).apply {
                        maxLines = 1
                        ellipsize = android.text.TextUtils.TruncateAt.END
                    })
                    addView(text(
                        if (pending) "Confirmation required"
                        else if (linked) "Telegram connected"
                        else "Not linked yet",
                        12f,
                        muted
                    ), params(top = 3))
                }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }, params(top = 12))
            // Green colors are used only for a member whose last check succeeded. Everything else
            // gets the amber warning colors.
            val verifiedMember = member && !verificationError
            val verificationTint = if (verifiedMember) {
                if (dark) 0xFF7CDEA2.toInt() else 0xFF178443.toInt()
            } else {
                if (dark) 0xFFF0C478.toInt() else 0xFFA46A09.toInt()
            }
            val verificationBackground = if (verifiedMember) {
                if (dark) 0xFF193729.toInt() else 0xFFEDF9EF.toInt()
            } else {
                if (dark) 0xFF3A3021.toInt() else 0xFFFFF8E9.toInt()
            }
            // The order of these cases matters: a pending confirmation wins over every other flag,
            // and a failed check wins over the membership result.
            val title = when {
                pending -> "Confirm your account"
                !linked -> "Not connected"
                verificationError -> "Check unavailable"
                verifiedMember -> "Member verified"
                else -> "Not a member"
            }
            val detail = when {
                pending -> "Confirm this Telegram account to complete linking."
                !linked -> "Link Telegram to check your channel membership."
                verificationError -> "Please check your connection and try again."
                verifiedMember -> "Your channel membership is active."
                else -> "Join our Telegram channel to verify membership."
            }
            addView(LinearLayout(activity).apply {
                gravity = Gravity.TOP
                background = shape(verificationBackground, 13)
                setPadding(dp(12), dp(12), dp(12), dp(12))
                addView(membershipIcon(
                    if (verifiedMember) R.drawable.ic_membership_check
                    else R.drawable.ic_membership_info,
                    verificationTint,
                    21
                ), LinearLayout.LayoutParams(dp(21), dp(21)).apply {
                    marginEnd = dp(10)
                    topMargin = dp(1)
                })
                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(
                        text(title, 13f, verificationTint, true).apply {
                            background = shape(if (verifiedMember) {
                                if (dark) 0xFF244B34.toInt() else 0xFFDFF4DF.toInt()
                            } else {
                                if (dark) 0xFF4A3B24.toInt() else 0xFFFFEDC6.toInt()
                            }, 8)
                            setPadding(dp(6), dp(2), dp(6), dp(2))
                        },
                        LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                    )
                    addView(text(detail, 12f, muted), params(top = 5))
                }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }, params(top = 13))
            // This choice uses member rather than verifiedMember, so a member whose last check
            // failed still gets "Open channel".
            val actionTitle = when {
                pending -> "Confirm Telegram"
                !linked -> "Link Telegram"
                member -> "Open channel"
                else -> "Join channel"
            }
            addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER
                background = shape(red, 13)
                minimumHeight = dp(44)
                addView(
                    membershipIcon(R.drawable.ic_telegram_plane, Color.WHITE, 20),
                    LinearLayout.LayoutParams(dp(20), dp(20)).apply { marginEnd = dp(9) }
                )
                addView(text(actionTitle, 14f, Color.WHITE, true))
                setOnClickListener {
                    // Taps are ignored while a request or membership check is running.
                    if (busy || checkingTelegram) return@setOnClickListener
                    // The confirmation names displayValue, so the user sees which Telegram account
                    // will be linked before confirming.
                    if (pending) {
                        AlertDialog.Builder(activity)
                            .setTitle(tr("Confirm Telegram"))
                            .setMessage(
                                "Link $displayValue to this CymeRa account? " +
                                    "Only confirm your own Telegram account."
                            )
                            .setPositiveButton(tr("Confirm")) { _, _ ->
                                task("telegram_confirm") { draw() }
                            }
                            .setNegativeButton(tr("Cancel"), null)
                            .show()
                    } else if (!linked) {
                        linkTelegram()
                    } else {
                        // channel_url opens only when its scheme is https and its host is t.me. A
                        // missing value parses as an empty URI and shows the unavailable message.
                        val uri = Uri.parse(telegram.optString("channel_url"))
                        if (uri.scheme == "https" && uri.host == "t.me") {
                            runCatching {
                                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                            }.onFailure { error("Could not open Telegram.") }
                        } else {
                            error("Channel link unavailable. Tap Check status and try again.")
                        }
                    }
                }
            }, params(44, 12))
            addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(46)
                // The whole row starts a refresh, and checkTelegram ignores taps while a check is
                // already running.
                setOnClickListener { checkTelegram() }
                if (checkingTelegram) {
                    addView(ProgressBar(activity).apply {
                        indeterminateTintList = ColorStateList.valueOf(red)
                    }, LinearLayout.LayoutParams(dp(20), dp(20)).apply { marginEnd = dp(10) })
                } else {
                    addView(
                        membershipIcon(R.drawable.ic_refresh_outline, muted, 21),
                        LinearLayout.LayoutParams(dp(21), dp(21)).apply { marginEnd = dp(10) }
                    )
                }
                addView(
                    text(if (checkingTelegram) "Checking…" else "Check status", 12f, bold = true),
                    LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                )
                // checked_at is read as seconds since the epoch, and a negative age is clamped to
                // 0. Example: 59 seconds ago reads "Checked just now", 150 seconds reads "Checked
                // 2 min ago", and 3600 seconds or more shows a date and time in the device locale.
                val checkedAt = telegram?.optLong("checked_at", 0L) ?: 0L
                val checkedText = if (checkedAt > 0L) {
                    val age = ((System.currentTimeMillis() / 1000L) - checkedAt).coerceAtLeast(0L)
                    when {
                        age < 60L -> "Checked just now"
                        age < 3_600L -> "Checked ${age / 60L} min ago"
                        else -> "Checked ${
                            java.text.SimpleDateFormat("dd MMM HH:mm", java.util.Locale.getDefault())
                                .format(java.util.Date(checkedAt * 1_000L))
                        }"
                    }
                } else {
                    "Not checked yet"
                }
                addView(text(checkedText, 10f, muted).apply {
                    maxLines = 1
                })
            }, params(top = 4))
            // The unlink row appears only when there is a link or pending link to remove.
            if (linked || pending) {
                divider(this, top = 0)
                addView(text("Unlink Telegram", 12f, muted, true).apply {
                    gravity = Gravity.CENTER
                    minimumHeight = dp(36)
                    setOnClickListener {
                        if (busy || checkingTelegram) return@setOnClickListener
                        unlinkTelegram()
                    }
                }, params(top = 2))
            }
        }
    }

    /**
     * Public redraw hook. It does nothing while the screen is detached, busy, checking or away
     * from the profile, so it never removes a running task's mask or resets a form being filled
     * in.
     */
    fun refreshTelegramView() {
        if (!disposed && !busy && !checkingTelegram && mode == "profile") draw()
    }
    /**
     * Shows the policy page from ApiConfig.base() in a WebView inside a rounded dialog, with a
     * title row and a close button.
     */
    private fun showPolicies() {
        val policyUrl = "${ApiConfig.base()}/app_account_policy.php"
        val web = WebView(activity)
        web.settings.apply {
            allowFileAccess = false
            allowContentAccess = false
        }
        // Returning true cancels the navigation, so the WebView only follows links whose address,
        // without any #fragment, equals policyUrl. Example: policyUrl#privacy loads, and any other
        // page is ignored.
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val target = request.url.toString()
                return target.substringBefore('#') != policyUrl
            }
        }
        val dialog = Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = shape(surface, 20)
            // Clips children to the rounded background, so the WebView's corners match the card.
            clipToOutline = true
        }
        card.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPaddingRelative(dp(20), 0, dp(8), 0)
            addView(
                text("Terms & Privacy Policy", 19f, ink, true),
                LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            )
            addView(text("×", 28f, muted).apply {
                contentDescription = "Close"
                gravity = Gravity.CENTER
                isFocusable = true
                setOnClickListener { dialog.dismiss() }
            }, LinearLayout.LayoutParams(dp(48), dp(48)))
        }, params(60))
        card.addView(View(activity).apply {
            setBackgroundColor(border)
        }, LinearLayout.LayoutParams(-1, dp(1)))
        web.setBackgroundColor(surface)
        // The zero height with weight 1 lets the WebView fill whatever space the title row and
        // divider leave.
        card.addView(web, LinearLayout.LayoutParams(-1, 0, 1f))
        dialog.setContentView(card)
        // On dismiss the WebView stops loading and is removed from its parent before destroy,
        // since destroy is meant for a WebView that is no longer in the view hierarchy.
        dialog.setOnDismissListener {
            web.stopLoading()
            (web.parent as? ViewGroup)?.removeView(web)
            web.destroy()
        }
        dialog.show()
        // The size is set after show. Example: a 1080px-wide, 2400px-tall screen at density 3
        // gives a window of 1044 by 2160 pixels.
        resources.displayMetrics.let { metrics ->
            dialog.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setLayout(
                    metrics.widthPixels - dp(12),
                    (metrics.heightPixels * 0.9f).toInt()
                )
            }
        }
        // The page loads only after the dialog and its dismiss cleanup are in place.
        web.loadUrl(policyUrl)
    }

    /**
     * Runs api.execute(action, data) on the executor and calls success with its JSON on the
     * handler thread. A call made while busy is dropped silently, so callers that need two
     * requests must start the second one in success. A failure shows its message, and a 401 also
     * sends the user back to sign-in.
     */
    internal fun task(action: String, data: JSONObject = JSONObject(), success: (JSONObject) -> Unit) {
        if (busy) return
        busy = true
        // Hide the keyboard before the request starts.
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(windowToken, 0)
        // The mask is clickable and focusable, so touches and focus don't reach the views under it
        // while the request runs.
        val mask = FrameLayout(activity).apply {
            setBackgroundColor(if (dark) 0xA016171A.toInt() else 0xB3F6F6F8.toInt())
            isClickable = true
            isFocusable = true
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                addView(ProgressBar(activity).apply {
                    indeterminateTintList = ColorStateList.valueOf(red)
                }, LinearLayout.LayoutParams(dp(32), dp(32)))
                addView(text("Please wait…", 13f, muted), params(top = 10))
            }, LayoutParams(-2, -2, Gravity.CENTER))
        }
        // The overlay covers the whole screen and blocks further taps until
        // the request finishes.
        overlay = mask
        addView(mask, LayoutParams(-1, -1))
        executor.execute {
            val result = runCatching { api.execute(action, data) }
            handler.post {
                // The mask is removed and busy is cleared first, so a screen detached meanwhile is
                // not left locked, and success may redraw or start another task.
                removeView(mask)
                overlay = null
                busy = false
                // After detach or when the activity is finishing, the result is dropped.
                if (disposed || activity.isFinishing) return@post
                result.onSuccess(success)
                result.onFailure {
                    // An expired session returns to sign-in, except for the
                    // sign-in requests themselves.
                    if (it is AccountException && it.status == 401 &&
                        action !in setOf("login", "register")) {
                        mode = "login"
                        draw()
                    }
                    // The message goes to whichever feedback is current, including the one created
                    // by the redraw above.
                    error(it.message ?: "Unable to complete your request.")
                }
            }
        }
    }

}
