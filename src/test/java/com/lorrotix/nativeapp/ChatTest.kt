/*
 * Covers contacts, presence, unread counts, text chat and reconnection of the control socket
 * through AppUiTest's compose rule and repository. The first test walks one chat from start to
 * end: the peer comes online, a message raises the unread badge, opening the chat sends a read
 * receipt, then sending, editing, copying and deleting run through the UI while the peer's awaited
 * messages confirm each step. The second cancels the control socket and waits for the repository
 * to replace it. The steps rely on their order, since each one awaits the peer's next message of a
 * given type.
 */
package com.lorrotix.nativeapp

import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Contacts with presence and unread counts, text chat and the control socket. */
@RunWith(AndroidJUnit4::class)
class ChatTest : AppUiTest() {

    /**
     * The chat's message field, found as the single node that accepts text input.
     */
    private fun field() = compose.onNode(hasSetTextAction())


    @Test
    fun twoUsersSeeEachOtherAndChatLive() {
        val me = signUp(repository)
        val peer = TestPeer("Борис")
        waitUntil("the new user in contacts") { state.people.any { it.id == peer.id } }
        // Before the peer opens its socket, the new contact is listed as offline.
        assertFalse(state.people.single().online)
        peer.connect()
        waitUntil("presence") { state.people.single().online }

        // A message while the chat is closed raises the unread count.
        peer.send(JSONObject().put("type", "chat.send").put("recipientId", me.id).put("body", "Привет, Анна"))
        waitUntil("the unread count") { state.people.single().unreadCount == 1 }
        // The unread count shows in the contact row as the text "1".
        compose.onNodeWithText("1").assertExists()

        compose.onNodeWithText("Борис").performClick()
        waitUntil("the history") { state.messages[peer.id].orEmpty().isNotEmpty() }
        compose.onNodeWithText("Привет, Анна").assertExists()
        // Opening the chat marks the history as read, and the peer receives a read receipt naming
        // me as the reader.
        assertEquals(me.id, peer.await("chat.read").getString("readerId"))
        assertEquals(0, state.people.single().unreadCount)

        // An empty message is not sent; a real one reaches the peer.
        field().performTextInput("   ")
        // Whitespace alone counts as empty: the voice-record button stays in place of the send
        // button.
        compose.onNodeWithContentDescription("Записать голосовое").assertExists()
        field().performTextClearance()
        // The repository refuses a blank body too, returning false instead of sending.
        assertFalse(repository.sendText(peer.id, "  "))
        field().performTextInput("Привет, Борис")
        compose.onNodeWithContentDescription("Отправить").performClick()
        val sent = peer.await("chat.message").getJSONObject("message")
        assertEquals("Привет, Борис", sent.getString("body"))
        waitUntil("my message") { compose.onAllNodesWithText("Привет, Борис").fetchSemanticsNodes().isNotEmpty() }

        // The peer's live message is read at once while the chat is open.
        peer.send(JSONObject().put("type", "chat.send").put("recipientId", me.id).put("body", "Как дела?"))
        waitUntil("the live message") { compose.onAllNodesWithText("Как дела?").fetchSemanticsNodes().isNotEmpty() }
        // Consumes the read receipt for the live message, so the next await sees only the edit.
        peer.await("chat.read")

        // Edit: the menu fills the field, sending replaces the text on both sides.
        compose.onNodeWithText("Привет, Борис").performTouchInput { longClick() }
        compose.onNodeWithText("Изменить").performClick()
        field().performTextClearance()
        field().performTextInput("Привет, Боря")
        compose.onNodeWithContentDescription("Отправить").performClick()
        // The peer gets chat.edited with the new body rather than a second chat.message.
        assertEquals("Привет, Боря", peer.await("chat.edited").getJSONObject("message").getString("body"))
        waitUntil("the edit") { compose.onAllNodesWithText("Привет, Боря").fetchSemanticsNodes().isNotEmpty() }

        // Copy.
        compose.onNodeWithText("Как дела?").performTouchInput { longClick() }
        compose.onNodeWithText("Копировать").performClick()
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)!!
        // Copy puts the message text on the system clipboard as its first item.
        assertEquals("Как дела?", clipboard.primaryClip?.getItemAt(0)?.text.toString())

        // Delete for me, after the confirmation; the peer keeps it.
        compose.onNodeWithText("Как дела?").performTouchInput { longClick() }
        // Index 0 each time: the first press picks delete from the menu, the second confirms it in
        // the dialog that warns the message disappears only for me.
        compose.onAllNodesWithText("Удалить")[0].performClick()
        compose.onNodeWithText("Оно исчезнет только у вас.").assertExists()
        compose.onAllNodesWithText("Удалить")[0].performClick()
        waitUntil("the deletion") { state.messages[peer.id].orEmpty().none { it.body == "Как дела?" } }
        // Reads the peer's own history through the API to show the message survives on the other
        // side.
        val peerHistory = runBlocking { peer.api.messages(Region.EU, peer.auth.token, me.id) }
        assertTrue(peerHistory.any { it.body == "Как дела?" })

        compose.onNodeWithContentDescription("Назад").performClick()
        // Back from a chat returns to the contacts screen.
        assertEquals(AppScreen.Contacts, state.screen)
    }

    @Test
    fun aDroppedControlSocketReconnects() {
        signUp(repository)
        // Keeps the current socket, so the reconnect can be told apart by identity.
        val dropped = repository.control
        assertNotNull(dropped)
        // Cancelling drops the connection without a clean close.
        dropped!!.cancel()
        waitUntil("the disconnect") { !state.connected }
        // Connected again with a different socket object, so the repository opened a new one
        // rather than keeping the cancelled one.
        waitUntil("the reconnect") { state.connected && repository.control !== dropped }
    }
}
