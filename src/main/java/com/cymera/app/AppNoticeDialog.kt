/*
 * Builds and shows a themed modal dialog entirely in code, with four layouts chosen by kind:
 * "notice", "update", "vela" and any other value. show reads the dark flag from the kofu_settings
 * preferences and picks colors. It then stacks views into a vertical column through the add helper
 * and wraps that column in a ScrollView inside a rounded FrameLayout card. The dialog is shown
 * before its window is sized. The helpers dp, shape, text, button and icon only return configured
 * views or drawables, and NoticeIconView paints the glyph for each kind.
 */
package com.cymera.app

import android.app.Activity
import android.app.Dialog
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.min

/**
 * Builds notice, update and Vela Player prompts as dialogs laid out in code.
 */
object AppNoticeDialog {
    /**
     * Returns a dialog that is already showing. Button and link clicks only call their callback
     * with the dialog, so onPrimary and onSecondary must dismiss it themselves if needed. The
     * "notice" kind puts a close icon in its title row. Every other kind gets a colored icon orb,
     * full-width buttons and, when cancelable, a close icon in the card's top-end corner.
     */
    fun show(
        activity: Activity,
        kind: String,
        title: String,
        message: String,
        cancelable: Boolean,
        primary: String,
        onPrimary: (Dialog) -> Unit,
        secondary: String? = null,
        onSecondary: ((Dialog) -> Unit)? = null,
        showNoticeLink: Boolean = false,
    ): Dialog {
        val noticeStyle = kind == "notice"
        // Dark mode is read once while the views are built, so changing the setting later does not
        // recolor a dialog that is already open.
        val dark = activity.getSharedPreferences("kofu_settings", Activity.MODE_PRIVATE)
            .getBoolean("dark", false)
        val fg = if (dark) 0xFFF6F6F8.toInt() else 0xFF191B22.toInt()
        val muted = if (dark) 0xFFB6B8C0.toInt() else 0xFF707581.toInt()
        val cardColor = if (dark) 0xFF24262C.toInt() else 0xFFFFFFFF.toInt()
        // The single cancelable flag controls both back-button cancel and cancel on a tap outside
        // the card.
        val dialog = Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setCancelable(cancelable)
            setCanceledOnTouchOutside(cancelable)
        }
        val root = FrameLayout(activity).apply {
            background = shape(activity, cardColor, 24)
        }
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.START
            // The notice layout uses 6 dp top and 10 dp end padding instead of 20 and 22, because
            // its header row already contains a 44 dp close target.
            setPadding(
                activity.dp(22),
                activity.dp(if (noticeStyle) 6 else 20),
                activity.dp(if (noticeStyle) 10 else 22),
                activity.dp(20),
            )
        }
        if (!noticeStyle) {
            // The glyph is painted white, over a blue fill for "vela" and a red fill for every
            // other non-notice kind.
            val orb = icon(activity, muted, kind).apply {
                background = shape(
                    activity,
                    if (kind == "vela") 0xFF168CF0.toInt() else 0xFFE6101D.toInt(),
                    13,
                )
            }
            column.add(activity, orb, 0, 42, 42)
        }
        if (kind == "update") {
            val badge = text(activity, "UPDATE REQUIRED", 10f, if (dark) 0xFFFFA2A8.toInt() else 0xFFE6101D.toInt(), true).apply {
                background = shape(activity, if (dark) 0xFF582A30.toInt() else 0xFFFFE9EB.toInt(), 12)
                setPadding(activity.dp(12), activity.dp(5), activity.dp(12), activity.dp(5))
            }
            column.add(activity, badge, 12, -2, -2)
        }
        if (noticeStyle) {
            val header = LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            val titleText = text(activity, title.ifBlank { "Thông báo" }, 22f, fg, true).apply {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }
            // Zero width with weight 1 lets the title take all the row space left beside the
            // optional 44 dp close icon.
            header.addView(titleText, LinearLayout.LayoutParams(0, -2, 1f))
            if (cancelable) {
                val close = icon(activity, muted, "close").apply {
                    contentDescription = "Close"
                    isFocusable = true
                    setOnClickListener { dialog.cancel() }
                }
                header.addView(close, LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)))
            }
            column.add(activity, header, 0, -1, -2)
        } else if (title.isNotBlank()) {
            val header = text(activity, title, 22f, fg, true).apply { gravity = Gravity.START }
            column.add(activity, header, 12, -1, -2)
        }
        if (message.isNotBlank()) {
            val body = text(activity, message, 14f, muted, false).apply {
                gravity = Gravity.START
                // Only the notice body gets 12 dp of end padding, so its text stops short of the
                // card edge.
                if (noticeStyle) setPaddingRelative(0, 0, activity.dp(12), 0)
                setLineSpacing(activity.dp(3).toFloat(), 1f)
            }
            column.add(activity, body, 8, -1, -2)
        }
        if (kind == "vela") {
            // Status row for "vela": the name is stretched with weight 1 on the left, and an amber
            // "Not installed" pill sits at the end.
            column.add(activity, LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = shape(activity, if (dark) 0xFF32353D.toInt() else 0xFFF1F2F5.toInt(), 13)
                setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12))
                addView(text(activity, "Vela Player", 14f, fg, true), LinearLayout.LayoutParams(0, -2, 1f))
                addView(text(activity, "Not installed", 11f, if (dark) 0xFFFFC269.toInt() else 0xFF91520C.toInt(), true).apply {
                    background = shape(activity, if (dark) 0xFF5E452A.toInt() else 0xFFFFE2B0.toInt(), 12)
                    setPadding(activity.dp(9), activity.dp(5), activity.dp(9), activity.dp(5))
                })
            }, 18, -1, -2)
            column.add(activity, text(activity, "This source opens in Vela Player. Install the player, then return to CymeRa.", 13f, muted, false), 12, -1, -2)
        }

        // Primary action choice works like this. A notice with showNoticeLink shows a green text
        // link, which uses "Open link" when primary is blank. A notice that is not cancelable, or
        // any other kind, shows a filled button. A cancelable notice without the link shows no
        // primary action at all, and its close icon is the only way out.
        if (noticeStyle && showNoticeLink) {
            val link = text(activity, primary.ifBlank { "Open link" }, 15f, if (dark) 0xFF81DB9B.toInt() else 0xFF16763A.toInt(), true).apply {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                minHeight = activity.dp(44)
                isFocusable = true
                setOnClickListener { onPrimary(dialog) }
            }
            column.add(activity, link, 10, -2, -2)
        } else if (!noticeStyle || !cancelable) {
            column.add(activity, button(activity, 0xFFE6101D.toInt(), fg, muted, 0xFFFFFFFF.toInt(), cardColor, dialog, primary, true, onPrimary), 20, -1, -2)
        }
        // The secondary button is added only when both a label and a callback are given; either
        // one alone is ignored.
        if (secondary != null && onSecondary != null) {
            column.add(activity, button(activity, 0xFFE6101D.toInt(), fg, muted, 0xFFFFFFFF.toInt(), cardColor, dialog, secondary, false, onSecondary), 10, -1, -2)
        }
        if (kind == "update") {
            column.add(activity, text(activity, "The download opens in your browser.", 11f, muted, false), 11, -1, -2)
        }
        if (kind == "vela") {
            column.add(activity, text(activity, "Already installed? Check again to continue.", 11f, muted, false), 12, -1, -2)
        }

        // The column scrolls when the screen cannot fit it. The scroll view is the card's first
        // child, so the close icon added afterwards is drawn on top of it.
        val scrollView = ScrollView(activity).apply {
            isFillViewport = false
            addView(column)
            isVerticalScrollBarEnabled = false
        }
        root.addView(scrollView)
        if (cancelable && !noticeStyle) {
            val closeButton = icon(activity, muted, "close").apply {
                contentDescription = "Close"
                isClickable = true
                isFocusable = true
                setOnClickListener { dialog.cancel() }
            }
            root.addView(closeButton, FrameLayout.LayoutParams(activity.dp(44), activity.dp(44), Gravity.END or Gravity.TOP))
        }
        dialog.setContentView(root)
        // A transparent window background lets the card's 24 dp rounded corners show, while the
        // screen behind is dimmed to 55%.
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.55f)
        }
        dialog.show()
        val metrics = activity.resources.displayMetrics
        // Width is at most 360 dp and leaves 20 dp on each side of the screen. For example, at
        // density 2 on a 1080 px wide screen, min(720, 1080 - 80) = 720 px.
        dialog.window?.setLayout(min(activity.dp(360), metrics.widthPixels - activity.dp(40)), ViewGroup.LayoutParams.WRAP_CONTENT)
        // Cap the dialog at 84% of the screen height once it has been measured.
        root.post {
            // The check runs after layout, so root.height is measured. On a 2400 px tall screen
            // the limit is 2016 px, and taller content then scrolls inside the ScrollView. Shorter
            // content keeps WRAP_CONTENT.
            if (root.height > metrics.heightPixels * 0.84f) {
                dialog.window?.setLayout(
                    min(activity.dp(360), metrics.widthPixels - activity.dp(40)),
                    (metrics.heightPixels * 0.84f).toInt(),
                )
            }
        }
        return dialog
    }

    private fun Activity.dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * stroke is a color, not a width. The value 0 means no outline, and any other value draws a 1
     * dp border in that color.
     */
    private fun shape(activity: Activity, color: Int, radius: Int, stroke: Int = 0): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = activity.dp(radius).toFloat()
            if (stroke != 0) setStroke(activity.dp(1), stroke)
        }

    private fun text(
        activity: Activity,
        value: String,
        sp: Float,
        color: Int,
        bold: Boolean = false,
    ): TextView = TextView(activity).apply {
        this.text = value
        textSize = sp
        setTextColor(color)
        // Non-bold text keeps the TextView's existing typeface. Centered gravity is the default,
        // and callers override it where needed.
        typeface = if (bold) Typeface.create("sans-serif", Typeface.BOLD) else typeface
        gravity = Gravity.CENTER
    }

    private fun LinearLayout.add(
        activity: Activity,
        view: View,
        topDp: Int,
        widthDp: Int,
        heightDp: Int,
    ) {
        // Negative sizes are layout constants (MATCH_PARENT / WRAP_CONTENT) and are passed through.
        val width = if (widthDp >= 0) activity.dp(widthDp) else widthDp
        val height = if (heightDp >= 0) activity.dp(heightDp) else heightDp
        addView(view, LinearLayout.LayoutParams(width, height).apply {
            topMargin = activity.dp(topDp)
        })
    }

    private fun button(
        activity: Activity,
        primaryFill: Int,
        fg: Int,
        stroke: Int,
        primaryText: Int,
        card: Int,
        dialog: Dialog,
        label: String,
        primary: Boolean,
        onClick: (Dialog) -> Unit,
    ): TextView = text(activity, label, 15f, if (primary) primaryText else fg, true).apply {
        // A primary button is filled with primaryFill and has no outline. A secondary button uses
        // the card color with a 1 dp outline in the stroke color, and its label uses fg instead of
        // primaryText.
        background = shape(activity, if (primary) primaryFill else card, 13, if (primary) 0 else stroke)
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true
        setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10))
        minHeight = activity.dp(46)
        setOnClickListener { onClick(dialog) }
    }

    private fun icon(activity: Activity, fg: Int, kind: String): View = NoticeIconView(activity, kind, fg)

    private class NoticeIconView(activity: Activity, private val kind: String, color: Int) : View(activity) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Only the close glyph uses the passed color, so it matches muted text. Every other
            // glyph is white so it stands out on the colored orb.
            this.color = if (kind == "close") color else 0xFFFFFFFF.toInt()
            style = Paint.Style.STROKE
            strokeWidth = activity.dp(2).toFloat()
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            canvas.save()
            // Icons are drawn on a 56x56 grid.
            canvas.scale(width / 56f, height / 56f)
            // This width is in 56-unit grid space and scales with the canvas, replacing the 2 dp
            // set at construction. For example, a 44 dp view at density 2 is 88 px, the scale is
            // 88/56 ≈ 1.57, and the stroke comes out at about 4.4 px.
            paint.strokeWidth = 2.8f
            when (kind) {
                "close" -> {
                    canvas.drawLine(20f, 20f, 36f, 36f, paint)
                    canvas.drawLine(36f, 20f, 20f, 36f, paint)
                }
                "vela" -> canvas.drawPath(Path().apply {
                    moveTo(21f, 16f); lineTo(39f, 28f); lineTo(21f, 40f); close()
                }, paint)
                "update" -> {
                    canvas.drawLine(28f, 14f, 28f, 33f, paint)
                    canvas.drawPath(Path().apply {
                        moveTo(20f, 26f); lineTo(28f, 34f); lineTo(36f, 26f)
                    }, paint)
                    canvas.drawPath(Path().apply {
                        moveTo(15f, 34f); lineTo(15f, 41f); lineTo(41f, 41f); lineTo(41f, 34f)
                    }, paint)
                }
                else -> {
                    canvas.drawCircle(28f, 28f, 15f, paint)
                    canvas.drawLine(28f, 26f, 28f, 36f, paint)
                    canvas.drawCircle(28f, 20f, 0.8f, paint)
                }
            }
            canvas.restore()
        }
    }
}
