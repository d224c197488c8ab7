/*
 * Checks AppLanguage. Choosing Spanish changes MainActivity's texts. The stored code reads back
 * only as "en" or "es", and an old "arabic" flag in kofu_settings counts as Spanish. Locale and
 * text lookups are also checked.
 */
package com.cymera.app

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    @get:Rule val phone = Phone.rule()

    @Test fun spanishChoiceShowsSpanishTexts() {
        AppLanguage.select(Phone.context, "es")
        val activity = Phone.start().get()
        assertTrue(Phone.texts(activity).containsAll(listOf("Perfil", "Iniciar sesión con Google", "Continuar como invitado")))
    }

    @Test fun storedChoiceIsNarrowedAndTheOldFlagCounts() {
        val prefs = Phone.context.getSharedPreferences("kofu_settings", 0)
        assertEquals("en", AppLanguage.code(Phone.context))
        prefs.edit().putBoolean("arabic", true).commit()
        // With the old flag set to true, the code reads back as "es".
        assertEquals("es", AppLanguage.code(Phone.context))
        AppLanguage.select(Phone.context, "fr")
        // An unsupported choice such as "fr" reads back as "en".
        assertEquals("en", AppLanguage.code(Phone.context))
        assertEquals(Locale.forLanguageTag("es"), AppLanguage.locale("es"))
        // The lookup is case-sensitive: "ES" gives English.
        assertEquals(Locale.ENGLISH, AppLanguage.locale("ES"))
        assertEquals("Resultados", AppLanguage.text("es", "Scores"))
        // A key with no Spanish entry comes back unchanged, and English always returns the key
        // itself.
        assertEquals("Score", AppLanguage.text("es", "Score"))
        assertEquals("Scores", AppLanguage.text("en", "Scores"))
    }
}
