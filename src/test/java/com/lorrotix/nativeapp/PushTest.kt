/*
 * Checks chat and missed-call pushes by passing the stub server's recorded push payloads to
 * CallMessagingService as Firebase messages. Each test registers the service, signs up, connects a
 * TestPeer and takes the app away from the server, so the peer's messages come back only as
 * pushes. deliverPushes waits for the expected count, hands each payload to the service and clears
 * the list, so calls must follow the order in which the peer sends. Notifications are read back
 * through the shadow NotificationManager and the app's state through its repository.
 */
package com.lorrotix.nativeapp

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Chat and missed-call pushes, delivered as Firebase would, to CallMessagingService. */
@RunWith(AndroidJUnit4::class)
class PushTest {
    /**
     * JUnit makes a fresh instance for each test, so every test gets its own server, service and
     * notification shadow.
     */
    private val server = startStub()
    private val app = ApplicationProvider.getApplicationContext<LorroTixApplication>()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val service = Robolectric.setupService(CallMessagingService::class.java)

    @After
    fun stop() {
        server.stop()
        System.clearProperty("lorrotix.baseUrl")
    }

    /** Delivers what the server pushed since the last call, as Firebase would. */
    private fun deliverPushes(expected: Int) {
        // Waits for at least the expected count, then delivers every push recorded so far, even
        // beyond that count.
        waitFor("$expected pushes") { server.pushes.size >= expected }
        server.pushes.forEach { (_, data) -> service.onMessageReceived(RemoteMessage.Builder("lorrotix").setData(data).build()) }
        // Clearing afterwards makes the next call count only new pushes.
        server.pushes.clear()
    }

    private fun chatNotifications() = notifications.allNotifications.filter { it.channelId == ChatMessageNotifier.CHANNEL_ID }

    @Test
    fun chatPushNotifiesAndOpensTheChat() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        service.onRegistered("fid-app")
        val repository = app.repository
        val me = signUp(repository)
        val peer = TestPeer("Борис").connect()
        waitFor("the peer") { repository.state.value.people.any { it.id == peer.id } }
        // From here the peer's messages reach the app only by the pushes handed over in
        // deliverPushes.
        takeAppAway(repository, server, me.id)

        peer.send(JSONObject().put("type", "chat.send").put("recipientId", me.id).put("body", "Ты тут?"))
        deliverPushes(1)
        val notification = chatNotifications().single()
        assertEquals("Борис", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Ты тут?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The push alone raises the unread count, with no control socket open.
        assertEquals(1, repository.state.value.people.single().unreadCount)

        val tap = shadowOf(notification.contentIntent).savedIntent
        // Starting MainActivity with the tapped notification's intent opens the chat with the
        // sender.
        Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        assertEquals(AppScreen.Chat(peer.id), repository.state.value.screen)
        assertTrue(repository.state.value.messages[peer.id]!!.any { it.body == "Ты тут?" })

        // The open chat in front gets no notification.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        peer.send(JSONObject().put("type", "chat.send").put("recipientId", me.id).put("body", "Вижу, тут"))
        deliverPushes(1)
        // With the chat open in front, the push adds the message without a notification, and the
        // history keeps both messages in order.
        assertTrue(chatNotifications().isEmpty())
        assertEquals(listOf("Ты тут?", "Вижу, тут"), repository.state.value.messages[peer.id]!!.map { it.body })
    }

    @Test
    fun missedCallPushWithdrawsTheCallNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        service.onRegistered("fid-app")
        val me = signUp(app.repository)
        val peer = TestPeer("Борис").connect()
        takeAppAway(app.repository, server, me.id)

        val callId = java.util.UUID.randomUUID().toString()
        peer.send(JSONObject().put("type", "call.invite").put("callId", callId).put("recipientId", me.id).put("withVideo", false))
        deliverPushes(1)
        // The invite push posts exactly one notification on the incoming-call channel, titled with
        // the caller's name.
        val call = notifications.allNotifications.single { it.channelId == IncomingCallNotifier.CHANNEL_ID }
        assertEquals("Борис", call.extras.getString(Notification.EXTRA_TITLE))

        peer.send(JSONObject().put("type", "call.end").put("callId", callId))
        deliverPushes(1)
        // The call.end push withdraws the call notification and leaves one missed-call message
        // carrying the call's id.
        assertTrue(notifications.allNotifications.none { it.channelId == IncomingCallNotifier.CHANNEL_ID })
        val missed = app.repository.state.value.messages[peer.id]!!.single()
        assertEquals(ChatMessageKind.MISSED_CALL, missed.kind)
        assertEquals(callId, missed.callId)
    }
}
