package com.lorrotix.nativeapp

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.lorrotix.stubs.StubServer
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** Starts the stub server and points the app at it, as the README's start does. */
fun startStub(server: StubServer = StubServer()): StubServer = server.start().also {
    System.setProperty("lorrotix.baseUrl", it.baseUrl)
}

/** Waits for work on other threads, running the main looper meanwhile. */
fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The app goes away: its control socket is closed on purpose and the server sees it offline. */
fun takeAppAway(repository: AppRepository, server: StubServer, userId: String) {
    repository.closedControl = true
    repository.control!!.close(1000, null)
    waitFor("the server to see the app gone") { !server.isOnline(userId) }
}

/** The server has taken the control socket in (a socket opens on the client first). */
fun ApiClient.seenOnline(token: String): Boolean = runBlocking { users(Region.EU, token) }.first.online

/** A second user, speaking to the stub server through ApiClient and the control socket. */
class TestPeer(name: String, region: Region = Region.EU, val api: ApiClient = ApiClient()) {
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    val deviceId = UUID.randomUUID().toString()
    val auth = runBlocking {
        api.register(region, deviceId, name, Base64.getEncoder().encodeToString(keys.public.encoded), "fid-$name")
    }
    val id get() = auth.user.id
    val events = LinkedBlockingQueue<JSONObject>()
    val frames = LinkedBlockingQueue<ByteString>()
    var socket: WebSocket? = null

    fun connect(): TestPeer = apply {
        val opened = LinkedBlockingQueue<Boolean>()
        socket = api.controlSocket(Region.EU, auth.token, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                opened.add(true)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                events.add(JSONObject(text))
            }
        })
        opened.poll(10, TimeUnit.SECONDS) ?: fail("peer socket did not open")
        waitFor("the server to see the peer") { api.seenOnline(auth.token) }
    }

    fun send(json: JSONObject) = check(socket!!.send(json.toString()))

    fun sign(nonce: String): String = Base64.getEncoder().encodeToString(
        Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private)
            update(nonce.toByteArray())
            sign()
        }
    )

    /** The next control message of this type; others are skipped. */
    fun await(type: String, timeoutMs: Long = 15_000): JSONObject {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            val left = end - System.currentTimeMillis()
            val next = events.poll(left.coerceAtLeast(1), TimeUnit.MILLISECONDS) ?: fail("peer got no $type").let { error("") }
            if (next.optString("type") == type) return next
        }
    }

    fun openMedia(callId: String, kind: String): WebSocket =
        api.mediaSocket(Region.EU, auth.token, callId, kind, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                frames.add(bytes)
            }
        })
}

/** A test through MainActivity as Robolectric starts it, against its own stub server. */
abstract class AppUiTest(stub: StubServer = StubServer()) {
    protected val server = startStub(stub)

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    protected val repository get() = compose.activity.app().repository
    protected val state get() = repository.state.value

    @After
    fun stopStub() {
        server.stop()
        System.clearProperty("lorrotix.baseUrl")
    }

    /** The screen collects the state on the main looper, so it runs while waiting. */
    protected fun waitUntil(what: String, condition: () -> Boolean) = compose.waitUntil(what, 20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }
}

/** Plays the device's H.264 codec: listed with its sizes, copying input to output one to one. */
fun addAvcCodec(name: String, encoder: Boolean) {
    val format = android.media.MediaFormat().apply {
        setString(android.media.MediaFormat.KEY_MIME, android.media.MediaFormat.MIMETYPE_VIDEO_AVC)
        setInteger(android.media.MediaFormat.KEY_MAX_WIDTH, 1920)
        setInteger(android.media.MediaFormat.KEY_MAX_HEIGHT, 1920)
    }
    val level = android.media.MediaCodecInfo.CodecProfileLevel().apply {
        profile = android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
        this.level = android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel41
    }
    val colors = intArrayOf(android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
    org.robolectric.shadows.ShadowMediaCodecList.addCodec(
        org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setCapabilities(
            org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                .setIsEncoder(encoder).setProfileLevels(arrayOf(level)).setColorFormats(colors).build()
        ).build()
    )
    val config = org.robolectric.shadows.ShadowMediaCodec.CodecConfig(512_000, 512_000) { input, output -> output.put(input) }
    if (encoder) org.robolectric.shadows.ShadowMediaCodec.addEncoder(name, config) else org.robolectric.shadows.ShadowMediaCodec.addDecoder(name, config)
}
