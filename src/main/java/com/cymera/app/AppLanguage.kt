/*
 * Stores the user's interface language in private shared preferences and translates English UI
 * strings into Spanish when Spanish is chosen. code() reads the stored choice and narrows it to
 * "en" or "es", and select() writes a new choice. locale() and text() never read preferences, so
 * they act only on the code passed to them, usually one returned by code(). English text is the
 * lookup key, so text() with "en" returns its input untouched.
 */
package com.cymera.app

import android.content.Context
import java.util.Locale

/**
 * Being an object, it holds no state of its own besides the constant table. The language choice
 * lives in the preferences file, so each call to code() reads it again.
 */
object AppLanguage {
    /**
     * Name of the preferences file used by both select() and code(). They must agree on it, or a
     * choice would be written to one file and read from another.
     */
    private const val PREFERENCES = "kofu_settings"
    /**
     * Key that holds the chosen code as a string. It is absent until select() has run at least
     * once.
     */
    private const val LANGUAGE = "language"

    /**
     * Always returns "en" or "es". A stored "en" or "es" is returned as is. A missing key or any
     * other stored string falls through to the boolean "arabic" flag, which gives "es" when true
     * and "en" otherwise. Example: after select(context, "fr"), the string "fr" is stored and the
     * flag is removed, so code() returns "en".
     */
    fun code(context: Context): String {
        // The preferences are fetched on every call rather than cached, so a change made by
        // select() shows up on the next call.
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // The null default means an absent key reaches the else branch instead of matching one of
        // the literals.
        return when (preferences.getString(LANGUAGE, null)) {
            "en" -> "en"
            "es" -> "es"
            // No stored language: fall back to the boolean flag that select() clears
            else -> if (preferences.getBoolean("arabic", false)) "es" else "en"
        }
    }

    /**
     * Stores the code without checking it, and code() later narrows unknown values. Removing
     * "arabic" in the same edit means the flag can no longer decide the result once select() has
     * run, because the flag then reads as its false default.
     */
    fun select(context: Context, code: String) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A following code() call therefore returns the new value without waiting for the write.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(LANGUAGE, code)
            .remove("arabic")
            .apply()
    }

    /**
     * Only the exact code "es" gives a Spanish locale, built from a language tag. "en", unknown
     * codes and different casing such as "ES" all map to Locale.ENGLISH.
     */
    fun locale(code: String): Locale = if (code == "es") Locale.forLanguageTag("es") else Locale.ENGLISH

    /**
     * Translation is an exact, case-sensitive map lookup on the English text. "LIVE" and "Live"
     * therefore need separate entries, and whitespace, punctuation and ellipsis characters must
     * match. A string with no entry, or any code other than "es", comes back unchanged. For
     * example, text("es", "Score") gives "Score", while text("es", "Scores") gives "Resultados".
     */
    fun text(code: String, value: String): String = if (code == "es") spanish[value] ?: value else value

    /**
     * English-to-Spanish table keyed by the exact display string. Some keys include leading
     * symbols and spacing ("▶   Watch live") or an embedded line break ("Show\nscores"), so
     * callers must pass text formatted exactly as written here. It is declared after the
     * functions, but as an object property it is initialised when the object is first accessed,
     * before any text() call can run. Some translations are shorter than their keys, so they do
     * not mirror the English word for word.
     */
    private val spanish = mapOf(
        "Scores" to "Resultados", "Channels" to "Canales", "Videos" to "Vídeos", "Profile" to "Perfil",
        "Saved" to "Guardados", "Settings" to "Ajustes", "All" to "Todos", "Live" to "En vivo",
        "LIVE" to "EN VIVO", "Upcoming" to "Próximos", "Finished" to "Finalizados", "Today's matches" to "Partidos de hoy",
        "Live matches" to "Partidos en vivo", "Upcoming matches" to "Próximos partidos",
        "Finished matches" to "Partidos finalizados", "MATCHDAY" to "JORNADA",
        "MATCH CENTRE" to "CENTRO DE PARTIDOS", "FOOTBALL MATCH CENTRE" to "CENTRO DE FÚTBOL",
        "Overview" to "Resumen", "Timeline" to "Cronología", "Stats" to "Estadísticas",
        "Lineups" to "Alineaciones", "Standings" to "Clasificación", "H2H" to "Enfrentamientos",
        "Search channels" to "Buscar canales", "Search matches" to "Buscar partidos",
        "Watch live" to "Ver en vivo", "Watch replay" to "Ver repetición",
        "Last five meetings" to "Últimos cinco encuentros", "Statistics are not available yet" to "Las estadísticas aún no están disponibles",
        "Head-to-head is not available yet." to "El historial de enfrentamientos aún no está disponible.",
        "Appearance" to "Apariencia", "Personalize CymeRa" to "Personaliza CymeRa",
        "Dark mode" to "Modo oscuro", "Use the black and red matchday theme." to "Usa el tema negro y rojo.",
        "Notifications" to "Notificaciones", "Match reminders on this device." to "Recordatorios de partidos en este dispositivo.",
        "Language" to "Idioma", "Community" to "Comunidad", "Join our community" to "Únete a nuestra comunidad",
        "Support" to "Soporte", "Contact support" to "Contactar con soporte", "App actions" to "Acciones de la app",
        "App version" to "Versión de la app", "Share CymeRa" to "Compartir CymeRa",
        "Invite friends to follow every match." to "Invita a tus amigos a seguir cada partido.",
        "Hide scores" to "Ocultar resultados", "Show scores" to "Mostrar resultados",
        "Team or competition" to "Equipo o competición", "Choose match date" to "Elegir fecha del partido",
        "Previous day" to "Día anterior", "Next day" to "Día siguiente", "Back" to "Atrás",
        "Save match" to "Guardar partido", "Saved matches" to "Partidos guardados",
        "Your saved matches" to "Tus partidos guardados",
        "Saved matches will appear here. Open a match and tap the bookmark icon to save it." to "Aquí aparecerán tus partidos guardados. Abre un partido y toca el marcador para guardarlo.",
        "Today" to "Hoy", "Loading matches" to "Cargando partidos", "Loading standings…" to "Cargando la clasificación…",
        "Loading highlights…" to "Cargando los resúmenes…", "Refreshing…" to "Actualizando…",
        "Pull to refresh" to "Desliza hacia abajo para actualizar", "Release to refresh" to "Suelta para actualizar",
        "Updating match information" to "Actualizando la información del partido", "Match data is being updated." to "Estamos actualizando los datos del partido.",
        "Could not load matches. Please try again." to "No se pudieron cargar los partidos. Inténtalo de nuevo.",
        "Match information is temporarily unavailable. Please try again." to "La información del partido no está disponible por el momento. Inténtalo de nuevo.",
        "No finished matches for this date." to "No hay partidos finalizados para esta fecha.",
        "No match highlights are available right now." to "No hay resúmenes de partidos disponibles en este momento.",
        "Standings are not available for this competition yet." to "La clasificación de esta competición aún no está disponible.",
        "Lineups have not been published for this fixture yet." to "Las alineaciones de este partido aún no se han publicado.",
        "Statistics are not available yet. The provider has not supplied comparable home and away values for this match." to "Las estadísticas de este partido aún no están disponibles.",
        "Head-to-head is not available yet. The provider has not published historical meetings for this fixture." to "El historial de enfrentamientos de estos equipos aún no está disponible.",
        "Match highlights" to "Resúmenes de partidos", "fullmatch replays" to "Repeticiones completas",
        "Tap to watch" to "Toca para ver", "Preparing stream…" to "Preparando la transmisión…",
        "No sources available" to "No hay fuentes disponibles", "1 source available" to "1 fuente disponible",
        "Stream is unavailable. Please try another source." to "La transmisión no está disponible. Prueba con otra fuente.",
        "This stream is unavailable. Please try another source." to "Esta transmisión no está disponible. Prueba con otra fuente.",
        "This video has no playback link yet." to "Este vídeo aún no tiene enlace de reproducción.",
        "Could not open this link." to "No se pudo abrir este enlace.",
        "Could not prepare this stream for Vela Player." to "No se pudo preparar esta transmisión para Vela Player.",
        "Retry" to "Reintentar", "Refresh" to "Actualizar", "Load more" to "Cargar más",
        "Head to head" to "Enfrentamientos", "LINE-UPS" to "ALINEACIONES", "MATCH STATS" to "ESTADÍSTICAS DEL PARTIDO",
        "Close" to "Cerrar", "Cancel" to "Cancelar", "Sign in" to "Iniciar sesión",
        "Sign in to CymeRa" to "Inicia sesión en CymeRa", "Sign in with Google" to "Iniciar sesión con Google",
        "Create account" to "Crear cuenta", "Save your favorite matches" to "Guarda tus partidos favoritos",
        "Get match reminders" to "Recibe recordatorios de partidos", "Follow live scores and match stats" to "Sigue los resultados en vivo y las estadísticas",
        "Terms and Privacy Policy" to "Términos y Política de privacidad", "Terms & Privacy Policy" to "Términos y Política de privacidad",
        "Continue as guest" to "Continuar como invitado", "Account" to "Cuenta", "Your CymeRa account" to "Tu cuenta de CymeRa",
        "Your details" to "Tus datos", "Email" to "Correo electrónico", "Name" to "Nombre", "Password" to "Contraseña",
        "Confirm password" to "Confirmar contraseña", "Current password" to "Contraseña actual", "New password" to "Nueva contraseña",
        "Enter your password" to "Introduce tu contraseña", "Enter your email" to "Introduce tu correo electrónico",
        "Enter your name" to "Introduce tu nombre", "Edit profile" to "Editar perfil",
        "Update your name and details" to "Actualiza tu nombre y tus datos", "Change password" to "Cambiar contraseña",
        "Keep your account secure" to "Protege tu cuenta", "Sign out" to "Cerrar sesión",
        "Save changes" to "Guardar cambios", "Forgot password?" to "¿Olvidaste tu contraseña?",
        "Reset password" to "Restablecer contraseña", "Send reset link" to "Enviar enlace de restablecimiento",
        "Please wait…" to "Espera un momento…", "Telegram membership" to "Membresía de Telegram",
        "Telegram options" to "Opciones de Telegram", "Check status" to "Comprobar estado", "Checking…" to "Comprobando…",
        "Link Telegram" to "Vincular Telegram", "Unlink Telegram" to "Desvincular Telegram",
        "Unlink Telegram?" to "¿Desvincular Telegram?", "This removes the Telegram association from this app account." to "Se eliminará el vínculo de Telegram con esta cuenta de CymeRa.",
        "Unlink" to "Desvincular", "Confirm Telegram" to "Confirmar Telegram", "Confirm" to "Confirmar",
        "Connect Telegram" to "Conectar Telegram", "Confirmation required" to "Se requiere confirmación",
        "Telegram connected" to "Telegram conectado", "Not linked yet" to "Sin vincular", "Confirm your account" to "Confirma tu cuenta",
        "Not connected" to "Sin conexión", "Check unavailable" to "Comprobación no disponible", "Member verified" to "Membresía verificada",
        "Not a member" to "Sin membresía", "Confirm this Telegram account to complete linking." to "Confirma esta cuenta de Telegram para completar la vinculación.",
        "Link Telegram to check your channel membership." to "Vincula Telegram para comprobar tu membresía del canal.",
        "Please check your connection and try again." to "Comprueba tu conexión e inténtalo de nuevo.",
        "Your channel membership is active." to "Tu membresía del canal está activa.",
        "Join our Telegram channel to verify membership." to "Únete a nuestro canal de Telegram para verificar tu membresía.",
        "Open channel" to "Abrir canal", "Join channel" to "Unirse al canal", "Checked just now" to "Comprobado ahora mismo",
        "Could not check membership." to "No se pudo comprobar la membresía.", "Could not sign in with Google." to "No se pudo iniciar sesión con Google.",
        "Password updated." to "Contraseña actualizada.", "Passwords do not match." to "Las contraseñas no coinciden.",
        "Match chat" to "Chat del partido", "Chat is hidden" to "El chat está oculto", "Show chat" to "Mostrar chat",
        "Hide chat" to "Ocultar chat", "Match chat is unavailable for this source." to "El chat del partido no está disponible para esta fuente.",
        "Send a message…" to "Escribe un mensaje…", "Send message" to "Enviar mensaje", "Insert emoji" to "Insertar emoji",
        "No messages yet. Start the conversation." to "Todavía no hay mensajes. Inicia la conversación.",
        "Connecting…" to "Conectando…", "Reconnecting…" to "Reconectando…",
        "Chat closed" to "Chat cerrado", "Sign in from Profile to send messages" to "Inicia sesión desde Perfil para enviar mensajes",
        "Sign in from Profile to join the conversation." to "Inicia sesión desde Perfil para participar en la conversación.",
        "Chat disconnected · tap to retry" to "Chat desconectado · toca para reintentar",
        "Please wait 2 seconds between messages." to "Espera 2 segundos entre mensajes.",
        "Unable to play this stream" to "No se puede reproducir esta transmisión", "Try again or choose another link." to "Inténtalo de nuevo o elige otro enlace.",
        "Try again" to "Reintentar", "Live stream" to "Transmisión en vivo", "Sleep timer" to "Temporizador de apagado",
        "Sleep timer ended" to "El temporizador ha finalizado", "PiP is unavailable on this device" to "La ventana flotante no está disponible en este dispositivo",
        "Quality" to "Calidad", "Audio" to "Audio", "Playback speed" to "Velocidad de reproducción", "Off" to "Desactivado", "Auto" to "Automático",
        "Done" to "Listo", "▶   Watch live" to "▶   Ver en vivo", "▶   Watch replay" to "▶   Ver repetición",
        "Show\nscores" to "Mostrar\nresultados"
    )
}
