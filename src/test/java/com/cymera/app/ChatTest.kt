package com.cymera.app

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.cymera.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val phone = Phone.rule()

    private fun open(matchId: String): MatchChatView {
        val activity = Phone.start(Intent(Phone.context, MainActivity::class.java).putExtra("match_reminder_match_id", matchId)).get()
        // The !! throws when no chat was opened, which is what happens for a non-numeric id below.
        return activity.chat!!
    }

    /**
     * The message input is taken to be the first EditText under the chat view.
     */
    private fun input(chat: MatchChatView): EditText = Phone.fields(chat).first()

    private fun send(chat: MatchChatView, text: String) {
        input(chat).setText(text)
        // The views are matched by content description, and single() fails unless exactly one
        // matches.
        ArrayList<View>().also { chat.findViewsWithText(it, "Send message", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single().performClick()
    }

    @Test fun guestReadsHistoryAndPresenceButCannotSend() {
        val chat = open("1001")
        // The presence text "●  1 online" has two spaces after the dot and must match exactly.
        Phone.waitFor("history and presence") { Phone.texts(chat).containsAll(listOf("Kickoff in five!", "●  1 online")) }
        assertTrue(Phone.texts(chat).containsAll(listOf("Match chat", "Luis Ortega", "Come on you reds",
            "Sign in from Profile to join the conversation.")))
        assertFalse(input(chat).isEnabled)
        assertEquals("Sign in from Profile to send messages", input(chat).hint.toString())
    }

    @Test fun signedInUserSendsOneMessageEveryTwoSeconds() {
        Phone.signIn()
        val chat = open("1001")
        Phone.waitFor("joined") { input(chat).isEnabled }
        // The padded text is shown as "Vamos!", so surrounding spaces are trimmed. The user's own
        // messages are labelled "You".
        send(chat, "  Vamos!  ")
        Phone.waitFor("own message") { "Vamos!" in Phone.texts(chat) }
        assertTrue("You" in Phone.texts(chat))
        // This second send comes with no clock advance, so it falls inside two seconds. A notice
        // appears and the text stays in the field.
        send(chat, "Again")
        assertTrue("Please wait 2 seconds between messages." in Phone.texts(chat))
        assertEquals("Again", input(chat).text.toString())
    }

    @Test fun unknownMatchShowsTheServerErrorAndStops() {
        val chat = open("9999")
        Phone.waitFor("error") { "This match has no chat." in Phone.texts(chat) }
        // After 40 seconds of fake time the attempt count must be unchanged, so a server error
        // stops all reconnecting.
        val attempts = StandInServer.chatAttempts
        Phone.advance(40_000)
        assertEquals(attempts, StandInServer.chatAttempts)
    }

    @Test fun closedRoom() {
        val chat = open("1002")
        Phone.waitFor("closed") { "Chat closed" in Phone.texts(chat) }
        assertEquals("Chat closed", input(chat).hint.toString())
    }

    @Test fun droppedConnectionReconnectsWithGrowingDelays() {
        val chat = open("1001")
        Phone.waitFor("joined") { "●  1 online" in Phone.texts(chat) }
        // With chatOnline false, every new attempt fails. Dropping the live connections starts the
        // reconnect cycle.
        StandInServer.chatOnline = false
        StandInServer.dropChatConnections()
        Phone.waitFor("dropped") { "Chat disconnected · tap to retry" in Phone.texts(chat) }
        val attempts = StandInServer.chatAttempts
        // The first retry is due after one second, so advancing 1000 ms yields exactly one more
        // failed attempt.
        Phone.advance(1_000)
        Phone.waitFor("first retry fails") { StandInServer.chatAttempts == attempts + 1 && "Chat disconnected · tap to retry" in Phone.texts(chat) }
        // The next wait is two seconds.
        Phone.advance(1_500)
        // At 1.5 s into the two-second wait, a short real-time settle confirms that no attempt has
        // started early.
        Phone.settle(200)
        assertEquals(attempts + 1, StandInServer.chatAttempts)
        StandInServer.chatOnline = true
        // The extra 600 ms takes the wait to 2.1 s, past two seconds, so the second retry
        // succeeds. History and the guest prompt appear again.
        Phone.advance(600)
        Phone.waitFor("back") { StandInServer.chatAttempts == attempts + 2 && "Kickoff in five!" in Phone.texts(chat) && "Sign in from Profile to join the conversation." in Phone.texts(chat) }
    }

    @Test fun notANumberKeepsTheAccountPage() {
        // An id of "abc" opens no chat, and the account page with Google sign-in stays on screen.
        val activity = Phone.start(Intent(Phone.context, MainActivity::class.java).putExtra("match_reminder_match_id", "abc")).get()
        assertEquals(null, activity.chat)
        assertTrue("Sign in with Google" in Phone.texts(activity))
    }
}
