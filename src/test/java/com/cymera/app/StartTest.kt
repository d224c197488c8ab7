package com.cymera.app

import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before fun server() = Phone.serverUp()

    @Test fun startShowsTheSignInPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Phone.waitFor("sign-in page") { "Sign in with Google" in Phone.texts(activity.window.decorView) }
        println(Phone.texts(activity.window.decorView))
    }
}
