/*
 * Custom View that draws one of five glyphs in a single tint, chosen by kind. It fits its drawing
 * grid inside the largest centered square of the view, and any unrecognized kind falls back to the
 * plain speech bubble. Sizes are recomputed on every draw, so the icon follows the view's current
 * bounds, and the only state it keeps is kind and tint.
 */
package com.cymera.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/**
 * Draws small chat icons (bubble, hidden, send, crown, smile) on a 24-unit grid.
 */
class ChatIconView(context: Context, private val kind: String, private val tint: Int) : View(context) {
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The shorter side sets the square, and 18% of it is left as padding on each side. For
        // example, a 48×40 view gives size 40 and pad 7.2. The grid is translated to (11.2, 7.2)
        // and scaled by (40 − 14.4)/24 ≈ 1.067.
        val size = minOf(width, height).toFloat()
        val pad = size * 0.18f
        canvas.save()
        canvas.translate((width - size) / 2f + pad, (height - size) / 2f + pad)
        val scale = (size - pad * 2) / 24f
        canvas.scale(scale, scale)
        // A fresh stroke paint is made for each draw. Some branches switch it to FILL partway
        // through, so whatever is drawn after that switch comes out solid.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = tint
            style = Paint.Style.STROKE
            strokeWidth = 1.7f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        when (kind) {
            "send" -> {
                paint.style = Paint.Style.FILL
                canvas.drawPath(Path().apply {
                    moveTo(3f, 2.5f); lineTo(22f, 12f); lineTo(3f, 21.5f); lineTo(5.4f, 13.5f); lineTo(15.7f, 12f); lineTo(5.4f, 10.5f); close()
                }, paint)
            }
            "hidden" -> {
                canvas.drawPath(Path().apply {
                    moveTo(6f, 3f); lineTo(18f, 3f); quadTo(22f, 3f, 22f, 7f); lineTo(22f, 15f); quadTo(22f, 19f, 18f, 19f); lineTo(9f, 19f); lineTo(4f, 23f); lineTo(4f, 18f); quadTo(2f, 17f, 2f, 14f); lineTo(2f, 7f); quadTo(2f, 3f, 6f, 3f); close()
                }, paint)
                // The three dots are drawn after the outline so that only they are filled.
                paint.style = Paint.Style.FILL
                listOf(7f, 12f, 17f).forEach { canvas.drawCircle(it, 11f, 1f, paint) }
            }
            "crown" -> {
                paint.style = Paint.Style.FILL
                canvas.drawPath(Path().apply {
                    moveTo(2f, 6f); lineTo(7f, 11f); lineTo(12f, 3f); lineTo(17f, 11f); lineTo(22f, 6f); lineTo(19f, 18f); lineTo(5f, 18f); close()
                }, paint)
                canvas.drawRoundRect(5f, 20f, 19f, 22f, 1f, 1f, paint)
            }
            "smile" -> {
                canvas.drawCircle(12f, 12f, 9f, paint)
                // Angles run clockwise from three o'clock, so the sweep from 25° to 155° traces
                // the lower mouth curve.
                canvas.drawArc(7f, 8f, 17f, 17f, 25f, 130f, false, paint)
                paint.style = Paint.Style.FILL
                canvas.drawCircle(8.5f, 9f, 1f, paint)
                canvas.drawCircle(15.5f, 9f, 1f, paint)
            }
            else -> {
                canvas.drawPath(Path().apply {
                    moveTo(7f, 3f); lineTo(18f, 3f); quadTo(22f, 3f, 22f, 7f); lineTo(22f, 15f); quadTo(22f, 19f, 18f, 19f); lineTo(9f, 19f); lineTo(3f, 23f); lineTo(3f, 17f); quadTo(1f, 16f, 1f, 13f); lineTo(1f, 7f); quadTo(1f, 3f, 7f, 3f); close()
                }, paint)
            }
        }
        canvas.restore()
    }
}
