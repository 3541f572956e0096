/*
 * Places a video call from the contacts screen to a connected TestPeer and checks that the camera
 * is bound to an H.264 encoder through the encoder's input surface. It then checks that each call
 * control changes the app's state or reaches the peer over the stub's relay. hostCameraAndEncoder
 * must run before the call so CameraX and the codec list find hardware. SurfaceInputCodec counts
 * the surfaces handed out, and the test waits on that count. Crashes on any thread are collected
 * by a temporary default handler. releaseCamera puts that handler back, then hangs up and unbinds
 * CameraX after the test.
 */
package com.lorrotix.nativeapp

import android.Manifest
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodec
import android.util.Size
import android.view.Surface
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec

/**
 * A video call from the call screen: the camera's surface request reaches the H.264 encoder.
 * The host plays two cameras and a surface encoder; no frames flow under Robolectric.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [VideoCallTest.SurfaceInputCodec::class])
class VideoCallTest : AppUiTest() {
    /** Stock Robolectric gives no input surface; a real encoder does. */
    @Implements(MediaCodec::class)
    class SurfaceInputCodec : ShadowMediaCodec() {
        @Implementation
        fun createInputSurface(): Surface {
            // Each surface handed to the app is counted. The test waits for this count, since no
            // frame ever passes through.
            inputSurfaces.incrementAndGet()
            return Surface(SurfaceTexture(0))
        }

        companion object {
            /**
             * The counter sits in the companion so the test can read it without reaching the
             * shadow instance of the codec.
             */
            val inputSurfaces = AtomicInteger()
        }
    }

    /** Android ends the app on an uncaught exception; here the test records it. */
    private val crashes = CopyOnWriteArrayList<String>()
    /**
     * Kept from construction so releaseCamera can restore the handler the test replaced.
     */
    private val appHandler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun releaseCamera() {
        // The handler goes back first, so an error while hanging up or unbinding reaches the usual
        // handler and not the test's list.
        Thread.setDefaultUncaughtExceptionHandler(appHandler)
        repository.hangUp()
        ProcessCameraProvider.getInstance(compose.activity).get().unbindAll()
    }

    private fun hostCameraAndEncoder() {
        val cameras = shadowOf(compose.activity.getSystemService(CameraManager::class.java))
        // Two cameras, back and front, so the switch control has a second camera to move to.
        listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT).forEach { (id, facing) ->
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
                set(CameraCharacteristics.LENS_FACING, facing)
                set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
                set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
                set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(android.util.Range(6, 30), android.util.Range(15, 15), android.util.Range(30, 30)))
                set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
                set(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                    org.robolectric.shadows.StreamConfigurationMapBuilder.newBuilder().apply {
                        // PRIVATE is the format of surface outputs, which is how an encoder's
                        // input surface is fed. These three sizes are what CameraX can choose
                        // from.
                        listOf(Size(1280, 720), Size(640, 480), Size(320, 240)).forEach { addOutputSize(ImageFormat.PRIVATE, it) }
                    }.build(),
                )
            }
            cameras.addCamera(id, characteristics)
        }
        // addAvcCodec lists the encoder with AVC baseline and registers it to copy input to output
        // unchanged.
        addAvcCodec("test.avc.encoder", encoder = true)
    }

    @Test
    fun aVideoCallFeedsTheCameraToTheEncoderAndSwitchesItsControls() {
        // Both permissions are granted up front, so the call opens the camera and microphone with
        // no permission dialog.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        hostCameraAndEncoder()
        // Set after setup and before sign-up, so a throw on any app thread is recorded and checked
        // at the end.
        Thread.setDefaultUncaughtExceptionHandler { thread, error -> crashes.add("${thread.name}: $error") }
        signUp(repository)
        val peer = TestPeer("Борис").connect()
        waitUntil("the peer") { state.people.isNotEmpty() }
        compose.onNodeWithContentDescription("Видеозвонок").performClick()
        // The peer accepts over its control socket, and the stub relays call.accept to the app
        // unchanged.
        val invite = peer.await("call.invite")
        assertTrue(invite.getBoolean("withVideo"))
        peer.send(JSONObject().put("type", "call.accept").put("callId", invite.getString("callId")))
        // A count above zero means the encoder was asked for an input surface for the camera.
        waitUntil("the camera's surface at the encoder") { SurfaceInputCodec.inputSurfaces.get() > 0 }

        compose.onNodeWithContentDescription("Сменить камеру").performClick()
        // A single switch from the starting camera must leave frontCamera false.
        assertFalse(state.frontCamera)
        compose.onNodeWithContentDescription("Выключить камеру").performClick()
        // Turning the camera off sends call.camera with enabled false, which the stub passes on to
        // the peer as sent.
        assertFalse(peer.await("call.camera").getBoolean("enabled"))
        compose.onNodeWithContentDescription("Выключить микрофон").performClick()
        assertTrue(state.muted)
        compose.onNodeWithContentDescription("Завершить").performClick()
        // The call was accepted, so ending it reaches the peer with the same callId and leaves no
        // missed-call message.
        assertEquals(invite.getString("callId"), peer.await("call.end").getString("callId"))
        // The call ended before any audio came from the peer.
        waitUntil("the playback to stop") { Thread.getAllStackTraces().keys.none { it.name == "lorrotix-opus-playback" } }
        // Each recorded crash appears as "thread: error", so a failure here names the thread that
        // threw.
        assertEquals(emptyList<String>(), crashes)
    }
}
