/*
 * Drives three settings flows through MainActivity against a local StubServer: an app update,
 * deleting users, and the diagnostics upload. The stub is given the companion's temporary file as
 * its update, with a version code one above the app's own, and the update test expects it to be
 * offered as 0.5.11. Under Robolectric nothing downloads or installs, so completeDownload fills in
 * the shadow DownloadManager request, and installerAnswers fires the install session's status
 * receiver and hands the result to the activity. The update test calls them in the order the app
 * moves through: download, install permission, install session, installer reply, then a second
 * download that is corrupted.
 */
package com.lorrotix.nativeapp

import android.app.DownloadManager
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.lorrotix.stubs.StubServer
import java.io.File
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowPackageInstaller

/** App update, user management and the diagnostics upload. */
@RunWith(AndroidJUnit4::class)
class SettingsTest : AppUiTest(StubServer(build, BuildConfig.VERSION_CODE + 1, "0.5.11")) {

    /**
     * The file lives in the companion because the superclass constructor call needs it before any
     * instance member exists. It is written once per test class, so its size and sha256 are the
     * same for every test.
     */
    companion object {
        private val build = File.createTempFile("lorrotix", ".apk").apply {
            // it % 251 repeats the bytes 0..250: byte 250 is 250, byte 251 is 0 again. The content
            // only has to be fixed; the installer here is played by the test and never reads it.
            writeBytes(ByteArray(50_000) { (it % 251).toByte() })
            deleteOnExit()
        }
    }


    /** Plays Android's part: downloads the requested file to its destination and completes it. */
    private fun completeDownload(number: Int, corrupt: Boolean) {
        // The shadow exposes the requests the app enqueued, which a real DownloadManager would
        // carry out.
        val downloads = shadowOf(compose.activity.getSystemService(DownloadManager::class.java))
        // number counts requests made so far in this test, 1 for the first install click and 2 for
        // the retry. Waiting for the exact count makes the second call wait for the new request
        // rather than reuse the first.
        waitUntil("download request $number") { downloads.requestCount == number }
        // The app records the id of its current download in its lorrotix_update preferences, so
        // this picks the request it is waiting on.
        val id = compose.activity.getSharedPreferences("lorrotix_update", 0).getLong("downloadId", -1L)
        val request = downloads.getRequest(id)
        val shadow = shadowOf(request) as ShadowDownloadManager.ShadowRequest
        // The bytes come from the stub at the URL the app requested, so the file on disk is
        // exactly what app-version described with its sha256 and sizeBytes.
        val bytes = ApiClient().http.newCall(Request.Builder().url(shadow.uri.toString()).build()).execute().use { it.body.bytes() }
        // Adding one to the first byte changes the hash but not the size; with this file byte 0
        // goes from 0 to 1. Only a hash check can catch it.
        if (corrupt) bytes[0] = (bytes[0] + 1).toByte()
        // The destination is the file the app told DownloadManager to write; the !! fails the test
        // if the app set no file destination.
        File(shadow.destination.path!!).writeBytes(bytes)
        shadow.bytesSoFar = bytes.size.toLong()
        shadow.totalSize = bytes.size.toLong()
        // The status is set last, after the bytes and sizes, so the request reads as successful
        // only once the file is complete.
        shadow.status = DownloadManager.STATUS_SUCCESSFUL
    }

    @Test
    fun settingsFindDownloadVerifyAndInstallANewerBuild() {
        signUp(repository)
        repository.openSettings()
        // The button is below the visible part of the settings list, so it is scrolled into view
        // before the click.
        compose.onNodeWithText("Проверить обновления").performScrollTo().performClick()
        // The label includes updateMessage, so a timeout shows what the app reported instead of an
        // offer.
        waitUntil("the offer: ${state.updateMessage}") { state.availableUpdate != null }
        compose.onNodeWithText("Доступна версия 0.5.11").assertExists()

        val started = shadowOf(compose.activity.application)
        // Earlier started activities are cleared, so the next one read is the one this install
        // starts.
        started.clearNextStartedActivities()
        // Install permission is refused first, to send the app through the system settings screen.
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(false)
        compose.onNodeWithText("Установить 0.5.11").performScrollTo().performClick()
        completeDownload(1, corrupt = false)
        // The status is reported just before the settings screen is started, off the main thread.
        waitUntil("the permission request") { state.updateStatus == UpdateStatus.PERMISSION_REQUIRED && started.peekNextStartedActivity() != null }
        // ACTION_MANAGE_UNKNOWN_APP_SOURCES is the platform screen where the user lets this app
        // install packages.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.nextStartedActivity.action)

        // Back from the system settings without the permission: nothing opens again.
        returnToApp()
        // Resuming while the permission is still refused keeps the status and must not open the
        // settings screen a second time.
        assertEquals(UpdateStatus.PERMISSION_REQUIRED, state.updateStatus)
        assertNull(started.nextStartedActivity)

        // Back with it: MainActivity.onResume goes on.
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
        returnToApp()
        waitUntil("the install") { state.updateStatus == UpdateStatus.READY }
        // single() fails the test if the app opened no install session, or more than one.
        val session = compose.activity.packageManager.packageInstaller.allSessions.single()

        // The installer asks the user to confirm, then reports the user's refusal.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // STATUS_PENDING_USER_ACTION carries the confirmation screen in EXTRA_INTENT, and the app
        // must start it, as the next assertion checks.
        installerAnswers(session.sessionId, PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals(confirm.action, started.nextStartedActivity.action)
        // An abort ends in FAILED, with the installer's status message passed through unchanged as
        // updateMessage.
        installerAnswers(session.sessionId, PackageInstaller.STATUS_FAILURE_ABORTED) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Отменено") }
        assertEquals(UpdateStatus.FAILED, state.updateStatus)
        assertEquals("Отменено", state.updateMessage)

        // The retry starts a second download, request number 2, whose bytes are corrupted.
        compose.onNodeWithText("Установить 0.5.11").performScrollTo().performClick()
        completeDownload(2, corrupt = true)
        // The corrupted file must be refused with the damaged-file message before any install is
        // reported.
        waitUntil("the refusal") { state.updateMessage == "Файл обновления повреждён" }
        assertEquals(UpdateStatus.FAILED, state.updateStatus)
    }

    private fun returnToApp() {
        // Dropping to STARTED and back to RESUMED runs onPause and onResume. That is enough to
        // make MainActivity look at the install permission again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // Idling the main looper runs the work that onResume posted, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Plays the installer: answers through the session's status receiver, delivered as Android does. */
    private fun installerAnswers(sessionId: Int, status: Int, extras: Intent.() -> Unit) {
        // openSession(sessionId) gives the session the app created. Its shadow holds the
        // IntentSender the app registered for results, read from the shadow's private
        // statusReceiver field.
        val session = Shadow.extract<ShadowPackageInstaller.ShadowSession>(compose.activity.packageManager.packageInstaller.openSession(sessionId))
        val receiver = ShadowPackageInstaller.ShadowSession::class.java.getDeclaredField("statusReceiver")
            .apply { isAccessible = true }.get(session) as IntentSender
        // The receiver is an activity PendingIntent, so under Robolectric sending it only records
        // a started activity. The next line reads that activity back.
        receiver.sendIntent(compose.activity, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras), null, null)
        val answer = shadowOf(compose.activity.application).nextStartedActivity
        // The installer's answer must be routed back to MainActivity.
        assertEquals(MainActivity::class.java.name, answer.component?.className)
        compose.activityRule.scenario.onActivity {
            val launch = it.intent
            // Robolectric does not deliver the recorded intent to the running activity, so the
            // test passes it to onNewIntent itself.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, answer)
            // ActivityScenario finds its activity by the launch intent, which onNewIntent replaced.
            it.intent = launch
        }
    }

    @Test
    fun anOfflineUserIsDeletedAfterConfirmationAndAnOnlineOneIsNot() {
        signUp(repository)
        // Борис registers but never opens a control socket, so the stub counts him offline.
        // connect() returns only once the stub sees Вера online.
        val offline = TestPeer("Борис")
        val online = TestPeer("Вера").connect()
        // Both people must be listed and Вера's presence must have arrived before settings open,
        // or the screen could show her as deletable.
        waitUntil("both users") { state.people.size == 2 && state.people.any { it.online } }
        repository.openSettings()
        compose.onNodeWithText("Управление пользователями").performScrollTo().performClick()
        compose.onNodeWithText("В сети").assertExists()
        // onNodeWithText fails when several nodes match. So only one row, Борис's, may offer
        // Удалить, and the online user must not.
        compose.onNodeWithText("Удалить").performClick()
        compose.onNodeWithText("Запись пользователя, его сообщения и медиафайлы будут навсегда удалены с сервера.").assertExists()
        // The stub's DELETE removes the user with their tokens, messages and attachments, and
        // broadcasts user.deleted.
        compose.onNodeWithText("Удалить навсегда").performClick()
        waitUntil("the deletion") { state.people.none { it.id == offline.id } }
        // server.users is a plain map changed under the stub's lock, so it is read under the same
        // lock.
        assertFalse(synchronized(server) { server.users.containsKey(offline.id) })

        // The repository is called directly because the UI offers no delete for an online user.
        // The stub refuses with 409 and the message Пользователь в сети.
        repository.deleteUser(state.people.single { it.id == online.id })
        waitUntil("the refusal") { state.error != null }
        assertEquals("Пользователь в сети", state.error)
        assertTrue(synchronized(server) { server.users.containsKey(online.id) })
        // No confirmation dialog may be left open after the refusal.
        assertEquals(0, compose.onAllNodesWithText("Удалить навсегда").fetchSemanticsNodes().size)
    }

    @Test
    fun diagnosticsReachTheServerAfterConnectAndOnStopRedacted() {
        signUp(repository)
        // The first upload follows the control socket's connection, so its current text must
        // already hold the control.connected event.
        waitUntil("the upload after connect") { server.diagnostics.isNotEmpty() }
        assertTrue(server.diagnostics.first().getString("current").contains("control.connected"))

        val token = repository.token!!
        // The session token is logged as event data, to check that uploads redact it.
        DiagnosticLog.info("test.secret", mapOf("token" to token))
        // Earlier uploads are dropped, so the wait below sees only the one caused by stopping.
        server.diagnostics.clear()
        // Moving to CREATED runs onStop, which must upload the log again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        waitUntil("the upload on stop") { server.diagnostics.isNotEmpty() }
        val current = server.diagnostics.first().getString("current")
        assertTrue(current.contains("test.secret"))
        // The event name must arrive, but the token's value must not appear anywhere in the
        // uploaded text.
        assertFalse(current.contains(token))
    }
}
