/*
 * Drives audio and video calls under Robolectric against the stub server from startStub, with a
 * TestPeer on the other side. Each test signs up through the application's repository, signals
 * with the peer's JSON control messages, and exchanges media through sockets the peer opens with
 * openMedia, encoded and decoded by MediaProtocol. The @Before hook grants permissions and
 * installs a microphone that yields a paced sine tone, and the CountingAudioTrack shadow adds up
 * what the app plays. @After hangs up, clears the source, stops the server and clears the
 * lorrotix.baseUrl property. Results are read back from the repository's state flow, often polled
 * with waitFor.
 */
package com.lorrotix.nativeapp

import android.Manifest
import android.app.NotificationManager
import android.graphics.SurfaceTexture
import android.media.AudioTrack
import android.view.Surface
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin
import okhttp3.WebSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Outgoing audio call with its controls and incoming calls from the notification. The
 * second side is a test client speaking the same protocol; the microphone is a paced tone and the
 * speaker counts what is played. Camera frames and the hardware codecs are not exercised here.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [CallTest.CountingAudioTrack::class])
class CallTest {
    /**
     * Each test instance starts its own stub server, and stop() shuts it down after the test.
     */
    private val server = startStub()
    private val app = ApplicationProvider.getApplicationContext<LorroTixApplication>()
    /**
     * Getters rather than stored values, so every read goes back to the application's current
     * repository.
     */
    private val repository get() = app.repository
    /**
     * Re-read on each access, so waitFor lambdas and assertions always see the latest state value
     * and not a snapshot.
     */
    private val state get() = repository.state.value

    @get:Rule
    val compose = createEmptyComposeRule()

    /** Robolectric's AudioTrack plays no short arrays; this one counts them as played. */
    @Implements(AudioTrack::class)
    class CountingAudioTrack : ShadowAudioTrack() {
        // Replaces the shadow's write for short arrays and reports the full size as written, so
        // the app's playback loop sees no short writes.
        @Implementation
        fun write(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, writeMode: Int): Int {
            // The counter sits in the companion object and is shared by every track instance; the
            // audio test only checks that it rose above zero.
            played.addAndGet(sizeInShorts)
            return sizeInShorts
        }

        companion object {
            val played = AtomicInteger()
        }
    }

    @Before
    fun microphone() {
        // Both permissions are granted before any test starts, so the call can open the microphone
        // and post notifications without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // The phase lives outside the source, so the tone stays continuous from one read to the
        // next.
        var phase = 0.0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                    // Sleeping for the span a buffer would take to fill paces reads like a real
                    // microphone: a 640-byte read sleeps 20 ms and fills 320 samples.
                    Thread.sleep(size / 32L) // 16-bit mono at 16 kHz: 32 bytes a millisecond
                    // Steps through whole 16-bit samples; the bound size - 1 leaves a trailing odd
                    // byte unwritten.
                    for (i in offset until offset + size - 1 step 2) {
                        // An amplitude of 8,000 stays well inside the signed 16-bit range, and the
                        // phase advances 0.12 radians per sample.
                        val sample = (sin(phase) * 8_000).toInt()
                        phase += 0.12
                        // Low byte first, then the high byte, which is little-endian PCM.
                        data[i] = sample.toByte()
                        data[i + 1] = (sample shr 8).toByte()
                    }
                    return size
                }
            }
        }
    }

    @After
    fun stop() {
        // Ends any call a test left running before the server goes away.
        repository.hangUp()
        ShadowAudioRecord.clearSource()
        server.stop()
        System.clearProperty("lorrotix.baseUrl")
    }

    private fun TestPeer.mediaPackets(timeoutMs: Long = 300): List<RealtimeMediaPacket> {
        val packets = mutableListOf<RealtimeMediaPacket>()
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // A poll that times out just loops again, so the method always waits out the full
            // timeout and returns every media packet seen in that time.
            val frame = frames.poll(20, TimeUnit.MILLISECONDS) ?: continue
            (MediaProtocol.decode(frame.toByteArray()) as? RealtimeEnvelope.Media)?.let { packets.add(it.packet) }
        }
        return packets
    }

    /** The peer's side of the media: echoes the app's own Opus packets back, as a second phone would send its own. */
    private fun TestPeer.echoAudio(callId: String): WebSocket {
        val socket = openMedia(callId, "audio")
        Thread {
            while (true) {
                // The thread exits once no frame has arrived for 5 seconds; being a daemon, it
                // never holds the JVM open.
                val frame = frames.poll(5, TimeUnit.SECONDS) ?: break
                // Each media frame goes back to the app unchanged, so the app receives its own
                // Opus as the peer's audio.
                if (MediaProtocol.decode(frame.toByteArray()) is RealtimeEnvelope.Media) socket.send(frame)
            }
        }.apply { isDaemon = true }.start()
        return socket
    }

    @Test
    fun outgoingAudioCallCarriesOpusBothWaysWithItsControls() {
        signUp(repository)
        val peer = TestPeer("Борис").connect()
        // The contact list fills only once the peer is known to the app; single() below relies on
        // the peer being the one contact.
        waitFor("the peer") { state.people.isNotEmpty() }
        repository.invite(state.people.single(), false)
        // Both checks run straight after invite, so the call must enter RINGING and switch to the
        // call screen before the server answers.
        assertEquals(CallPhase.RINGING, state.call?.phase)
        assertEquals(AppScreen.Call, state.screen)
        val invite = peer.await("call.invite")
        assertFalse(invite.getBoolean("withVideo"))
        val callId = invite.getString("callId")

        peer.send(JSONObject().put("type", "call.accept").put("callId", callId))
        waitFor("connecting") { state.call?.phase == CallPhase.CONNECTING }
        val media = peer.openMedia(callId, "audio")
        val sent = peer.mediaPackets(1_500)
        // At least 10 packets in 1.5 seconds, and every one of them Opus, shows the microphone is
        // being encoded and sent.
        assertTrue("Opus packets from the microphone: ${sent.size}", sent.size >= 10 && sent.all { it.codec == RealtimeCodec.OPUS })
        // Up to 40 of the app's own packets are sent back as the peer's audio; the phase becomes
        // ACTIVE only after this media arrives.
        sent.take(40).forEach { media.send(okio.ByteString.of(*MediaProtocol.encode(it))) }
        waitFor("the call to run") { state.call?.phase == CallPhase.ACTIVE }
        waitFor("the peer's audio played") { CountingAudioTrack.played.get() > 0 }

        // Mute stops what is sent.
        repository.toggleMute()
        // Discards packets already in flight when mute took effect, so the next 600 ms window sees
        // only what was sent while muted.
        peer.mediaPackets(300)
        assertEquals(0, peer.mediaPackets(600).size)
        repository.toggleMute()
        // Unmuting must resume sending within 600 ms.
        assertTrue(peer.mediaPackets(600).isNotEmpty())

        // Upgrade to video, camera off, a quality limit from the peer, the quality preference.
        repository.enableVideo()
        // Turning on video mid-call is signalled to the peer with the same callId and marks the
        // call as having video.
        assertEquals(callId, peer.await("call.video").getString("callId"))
        assertTrue(state.call!!.withVideo)
        repository.toggleCamera()
        // The peer learns that the camera is off through call.camera with enabled set to false.
        assertFalse(peer.await("call.camera").getBoolean("enabled"))
        repository.switchCamera()
        // Switching moves away from the front camera, so frontCamera must have been true before.
        assertFalse(state.frontCamera)
        peer.send(JSONObject().put("type", "call.video-limit").put("callId", callId).put("profile", "ECONOMY"))
        // The peer's video-limit message sets the quality profile the app applies; it arrives
        // asynchronously, so the test polls for it.
        waitFor("the peer's limit") { state.videoQuality == VideoQualityProfile.ECONOMY }
        repository.setVideoQualityPreference(VideoQualityPreference.LOW)
        // The user's own preference is kept apart from the profile the peer imposed.
        assertEquals(VideoQualityPreference.LOW, state.videoQualityPreference)

        repository.hangUp()
        assertEquals(callId, peer.await("call.end").getString("callId"))
        // The phase reads ENDED straight after hangUp; the call is cleared and the contacts screen
        // shown only later, hence the wait below.
        assertEquals(CallPhase.ENDED, state.call?.phase)
        waitFor("the contacts") { state.call == null && state.screen == AppScreen.Contacts }
    }

    @Test
    fun incomingCallsAreAcceptedFromTheNotificationScreenAndDeclinedFromItsButton() {
        // The messaging service is set up and given a registration id before sign-up, so the
        // server knows where to send pushes for this user.
        val messaging = Robolectric.setupService(CallMessagingService::class.java)
        messaging.onRegistered("fid-app")
        val me = signUp(repository)
        val peer = TestPeer("Вера").connect()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        // Accepted from the full-screen notification's screen, then the peer hangs up.
        val first = UUID.randomUUID().toString()
        peer.send(JSONObject().put("type", "call.invite").put("callId", first).put("recipientId", me.id).put("withVideo", false))
        waitFor("the notification") { notifications.allNotifications.any { it.channelId == IncomingCallNotifier.CHANNEL_ID } }
        // The saved intent behind the notification's full-screen intent is the one its
        // incoming-call screen would be started with.
        val screen = shadowOf(notifications.allNotifications.single().fullScreenIntent).savedIntent
        // The screen still shows an earlier call when this one's screen arrives.
        val earlier = IncomingCallActivity.intent(app, "earlier", peer.id, "Глеб", true, false)
        val controller = Robolectric.buildActivity(IncomingCallActivity::class.java, earlier).setup()
        compose.onNodeWithText("Глеб").assertExists()
        // newIntent delivers the notification's intent to the running screen, which must then show
        // the new caller, Вера.
        val incoming = controller.newIntent(screen).get()
        compose.onNodeWithText("Вера").assertExists()
        compose.onNodeWithText("Входящий аудиозвонок").assertExists()
        compose.onNodeWithText("Принять").performClick()
        // Accepting starts MainActivity; the test builds it from the intent the incoming screen
        // started.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(incoming).nextStartedActivity).setup()
        assertEquals(first, peer.await("call.accept").getString("callId"))
        assertEquals(CallPhase.CONNECTING, state.call?.phase)
        // Once the call is accepted, the incoming-call notification is withdrawn.
        assertTrue(notifications.allNotifications.none { it.channelId == IncomingCallNotifier.CHANNEL_ID })
        // An echoing peer supplies media, which the call needs before it turns ACTIVE.
        peer.echoAudio(first)
        waitFor("the call to run") { state.call?.phase == CallPhase.ACTIVE }
        peer.send(JSONObject().put("type", "call.end").put("callId", first))
        waitFor("the end") { state.call == null }
        // A recreated MainActivity doesn't accept the ended call again.
        main.recreate()
        // Runs the main-looper work queued by the recreation, so the assertions below see its
        // effects.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The ended call must not come back through the recreated activity's intent.
        assertNull(state.call)
        assertEquals(AppScreen.Contacts, state.screen)

        // Declined from the notification's button while the app is away (no socket, no session):
        // the decline waits for the app to sign in again.
        app.mainActivityVisible = false
        // Takes the app off the server, and the null token leaves it with no session, so the
        // invite can only reach it as a push.
        takeAppAway(repository, server, me.id)
        repository.token = null
        val second = UUID.randomUUID().toString()
        peer.send(JSONObject().put("type", "call.invite").put("callId", second).put("recipientId", me.id).put("withVideo", true))
        waitFor("the push") { server.pushes.isNotEmpty() }
        // Hands the server's one push to the service by hand, as Firebase would deliver it.
        messaging.onMessageReceived(RemoteMessage.Builder("lorrotix").setData(server.pushes.single().second).build())
        // Of the notification's actions, exactly one must carry the decline action; its saved
        // intent is sent to the receiver directly.
        val decline = notifications.allNotifications.single().actions
            .map { shadowOf(it.actionIntent).savedIntent }
            .single { it.action == CallActionReceiver.ACTION_DECLINE }
        CallActionReceiver().onReceive(app, decline)
        // The decline still reaches the peer with the second call's id, though the app had no
        // socket or session when the button was pressed.
        assertEquals(second, peer.await("call.decline").getString("callId"))
        assertTrue(notifications.allNotifications.none { it.channelId == IncomingCallNotifier.CHANNEL_ID })
    }

    @Test
    fun incomingVideoIsDecodedOntoTheRemoteViewAndAFailureLimitsThePeer() {
        // Registers an AVC decoder under this name, so the app can find one for H.264 frames.
        addAvcCodec("test.avc.decoder", encoder = false)
        signUp(repository)
        val peer = TestPeer("Борис").connect()
        waitFor("the peer") { state.people.isNotEmpty() }
        // The remote view's TextureView gives its surface as the call screen shows.
        repository.setRemoteSurface(Surface(SurfaceTexture(0)))
        repository.invite(state.people.single(), true)
        val callId = peer.await("call.invite").getString("callId")
        peer.send(JSONObject().put("type", "call.accept").put("callId", callId))
        // Audio is echoed as in the first test, so the call reaches ACTIVE while video flows on
        // its own socket.
        peer.echoAudio(callId)
        val video = peer.openMedia(callId, "video")
        waitFor("the call to run") { state.call?.phase == CallPhase.ACTIVE }

        // Builds one H.264 media packet with the given sequence, flags and size; the height
        // defaults to 480.
        fun frame(sequence: Int, flags: Int, width: Int, height: Int = 480) = okio.ByteString.of(*MediaProtocol.encode(
            RealtimeMediaPacket(RealtimeCodec.H264, 7, sequence, sequence * 66L, flags, width, height, 1, byteArrayOf(0, 0, 0, 1, 0x65, sequence.toByte()))
        ))
        video.send(frame(0, 1 or 4, 640))
        video.send(frame(1, 2, 640))
        // The first two frames must produce a decoded picture with the sent size and the
        // quarter-turn rotation of 1.
        waitFor("the decoded frame") { state.remoteVideoReady }
        assertEquals(640, state.remoteVideoWidth)
        assertEquals(480, state.remoteVideoHeight)
        assertEquals(1, state.remoteVideoRotationQuarter)

        // A size the decoder can't take asks the peer to send less.
        video.send(frame(2, 1 or 4, 4_000, 4_000))
        assertEquals("LOW", peer.await("call.video-limit").getString("profile"))
    }
}
