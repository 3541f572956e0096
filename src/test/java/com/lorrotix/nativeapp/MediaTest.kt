/*
 * Exercises photo and video sending with previews, the media viewer with saving to the gallery,
 * refusal of other types, and voice messages. PickedFiles serves test files from the cache
 * directory as a gallery app's content provider would, and picked writes each file and returns its
 * content URI. RecorderWritingFile lets a recording leave a real file, so a voice message has
 * bytes to upload. The peer's awaited chat.message payloads check what was sent, while the state
 * flow shows previews, downloads and errors on the app's side.
 */
package com.lorrotix.nativeapp

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaRecorder
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Photos and videos with previews, voice messages, the viewer and the gallery. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [MediaTest.RecorderWritingFile::class])
class MediaTest : AppUiTest() {


    /** The picker's documents, served as a gallery app would. */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        /**
         * The MIME type comes from the text after the first dot of the last segment: "one.jpg"
         * gives image/jpeg, "clip.mp4" video/mp4, and any other, such as "notes.pdf",
         * application/pdf.
         */
        override fun getType(uri: Uri) = when (uri.lastPathSegment!!.substringAfter('.')) {
            "jpg" -> "image/jpeg"
            "mp4" -> "video/mp4"
            else -> "application/pdf"
        }
        /**
         * One row with the file's display name and its length in bytes, which is how the app
         * learns the name and size of a picked document.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, file(uri).length())) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        /**
         * Every URI maps to the file of the same name in the cache directory, where picked wrote
         * it.
         */
        private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
    }

    /** Robolectric's MediaRecorder writes nothing; this one leaves a file as a real recording would. */
    @Implements(MediaRecorder::class)
    class RecorderWritingFile : ShadowMediaRecorder() {
        @Implementation
        override fun stop() {
            super.stop()
            // 3,000 bytes, which the voice test expects as the attachment's sizeBytes.
            File(outputPath).writeBytes(ByteArray(3_000) { it.toByte() })
        }
    }

    private fun picked(name: String, size: Int): Uri {
        // Byte i is i × 7 truncated to a byte, so the file is not all zeros and a download can be
        // compared byte for byte.
        File(compose.activity.cacheDir, name).writeBytes(ByteArray(size) { (it * 7).toByte() })
        return Uri.parse("content://com.lorrotix.test.files/$name")
    }

    @Test
    fun photosAndAVideoAreSentWithPreviewsOpenedAndSaved() {
        Robolectric.setupContentProvider(PickedFiles::class.java, "com.lorrotix.test.files")
        val me = signUp(repository)
        val peer = TestPeer("Борис").connect()
        waitUntil("the peer") { state.people.isNotEmpty() }
        repository.openChat(state.people.single())
        val uris = listOf(picked("one.jpg", 4_000), picked("two.jpg", 5_000), picked("clip.mp4", 9_000))
        val frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        // Registers a frame for the video's data source, so the app can read a 320 by 240 picture
        // from it for the preview.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(compose.activity, uris[2]), 0L, frame)

        compose.onNodeWithContentDescription("Отправить фото или видео").performClick()
        // The tap starts the picker for a result, which the test answers itself below.
        val pick = shadowOf(compose.activity).nextStartedActivityForResult
        val result = Intent().apply {
            // Several files are returned as ClipData: the first URI makes the clip and the other
            // two are added as items.
            clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadowOf(compose.activity).receiveResult(pick.intent, Activity.RESULT_OK, result)
        // Three chat.message events, awaited in turn, must carry the attachments in picking order.
        val received = List(3) { peer.await("chat.message").getJSONObject("message").getJSONObject("attachment") }
        assertEquals(listOf("one.jpg", "two.jpg", "clip.mp4"), received.map { it.getString("name") })
        val video = received[2]
        assertTrue("the video has its preview", video.has("preview"))
        // The video's preview must stay under 1 MiB (1,048,576 bytes).
        assertTrue(video.getJSONObject("preview").getLong("sizeBytes") < 1024 * 1024)
        waitUntil("sending to end") { !state.sendingMedia }

        // Previews show in the chat; the first photo opens in the viewer and is saved.
        waitUntil("the previews") { state.mediaPreviews.size == 3 }
        // The first message holds the first photo, one.jpg.
        val photo = state.messages[peer.id]!!.first().attachment!!
        repository.openMedia(peer.id, photo)
        waitUntil("the download") { photo.id in state.mediaFiles }
        // The downloaded file must match the picked one byte for byte.
        assertArrayEquals(File(compose.activity.cacheDir, "one.jpg").readBytes(), File(state.mediaFiles[photo.id]!!).readBytes())
        compose.onNodeWithContentDescription("Сохранить в галерею").performClick()
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "Сохранено в галерею" }
        compose.activity.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use {
            // Saving inserts exactly one image into MediaStore.
            assertEquals(1, it.count)
        }
        compose.onNodeWithContentDescription("Назад").performClick()
        // Back from the viewer returns to the chat with the peer.
        assertEquals(AppScreen.Chat(peer.id), state.screen)

        // The video plays in the viewer.
        val clip = state.messages[peer.id]!![2].attachment!!
        repository.openMedia(peer.id, clip)
        waitUntil("the player") { clip.id in state.mediaFiles }
        // Lets the UI settle after the download, so the player controls are drawn before the
        // check.
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Воспроизвести").assertExists()

        // A type the app refuses.
        repository.sendMedia(listOf(picked("notes.pdf", 100)), peer.id)
        waitUntil("the refusal") { state.error != null }
        assertEquals("Поддерживаются только фото и видео", state.error)
    }

    @Test
    fun aVoiceMessageIsRecordedSentAndDeleted() {
        // Recording needs the microphone permission, granted here without a prompt.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        signUp(repository)
        val peer = TestPeer("Борис").connect()
        waitUntil("the peer") { state.people.isNotEmpty() }
        repository.openChat(state.people.single())
        compose.onNodeWithContentDescription("Записать голосовое").performClick()
        assertTrue(state.recordingVoice)
        compose.onNodeWithContentDescription("Остановить и отправить").performClick()
        val attachment = peer.await("chat.message").getJSONObject("message").getJSONObject("attachment")
        assertEquals("audio/mp4", attachment.getString("mimeType"))
        // The size matches the 3,000 bytes the recorder shadow writes at stop.
        assertEquals(3_000L, attachment.getLong("sizeBytes"))
        // The recording is deleted just after sending ends, off the main thread.
        waitUntil("sending to end and the recording deleted") {
            // Recordings are cache files named with the prefix "voice-"; none may be left once
            // sending has ended.
            !state.sendingMedia && compose.activity.cacheDir.listFiles()!!.none { it.name.startsWith("voice-") }
        }
    }
}
