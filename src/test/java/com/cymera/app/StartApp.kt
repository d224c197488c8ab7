/*
 * The start command (see README): launches MainActivity with the stand-in server up, lets its
 * background loads settle, prints the texts on screen and writes target/screenshot.png, drawn in
 * native graphics. Left out of the test run; started by name.
 */
package com.cymera.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    @Test fun start() {
        Phone.setUp()
        val activity = Phone.start().get()
        val screen = activity.window.decorView
        Phone.waitFor("background loads") {
            "Sign in with Google" in Phone.texts(screen) && Phone.texts(screen).any { it.startsWith("Advertisement") }
        }
        shadowOf(Looper.getMainLooper()).idle()
        println("== screen ==")
        Phone.texts(screen).forEach(::println)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("== dialog ==")
            Phone.texts(dialog.window!!.decorView).forEach(::println)
        }
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
