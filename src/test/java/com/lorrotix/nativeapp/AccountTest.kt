/*
 * Robolectric tests of sign-in on a later start, profile edits and push-id sync, run against the
 * stub server returned by startStub. A restart is simulated by building a second AppRepository on
 * the same application, which reads what the first one saved to the "lorrotix" preferences.
 * waitFor polls a condition under a label; the stub's users map is read and changed under
 * synchronized(server). signUp is the shared helper that registers and waits until both the app
 * and the server see the connection.
 */
package com.lorrotix.nativeapp

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.security.KeyPairGenerator
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** Sign-in again, profile settings and the push id. */
@RunWith(AndroidJUnit4::class)
class AccountTest {
    /**
     * A field initializer, so each test instance gets its own stub server, stopped in stop().
     */
    private val server = startStub()
    private val app = ApplicationProvider.getApplicationContext<LorroTixApplication>()
    private val prefs = app.getSharedPreferences("lorrotix", Context.MODE_PRIVATE)

    @After
    fun stop() {
        server.stop()
        // Clearing the URL overrides keeps one test's endpoints from leaking into the next.
        System.clearProperty("lorrotix.baseUrl")
        System.clearProperty("lorrotix.rfBaseUrl")
    }

    @Test
    fun aLaterStartSignsInAgainWithTheSavedKey() {
        val me = signUp(app.repository)
        // A second repository on the same app stands for a later start: it must sign in with the
        // key that signUp saved.
        val restarted = AppRepository(app)
        waitFor("sign-in") { restarted.state.value.connected }
        assertEquals(me.id, restarted.state.value.me?.id)
        assertEquals(AppScreen.Contacts, restarted.state.value.screen)
    }

    @Test
    fun signInStopsOnAnUnknownDevice() {
        signUp(app.repository)
        // Emptying the stub's users makes the saved device unknown, so sign-in must fail with an
        // error, clear authenticating and leave me null.
        synchronized(server) { server.users.clear() }
        val restarted = AppRepository(app)
        waitFor("the error") { restarted.state.value.error != null }
        assertEquals("Устройство не найдено", restarted.state.value.error)
        assertFalse(restarted.authenticating.get())
        assertNull(restarted.state.value.me)
    }

    @Test
    fun signInRetriesOneRefusedSignatureThenStops() {
        signUp(app.repository)
        val otherKey = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().private
        // A fresh 256-bit EC key replaces the stored private key, so the server refuses its
        // signature; commit writes synchronously before the restart reads it.
        prefs.edit().putString("privateKey", Base64.getEncoder().encodeToString(otherKey.encoded)).commit()
        val started = System.currentTimeMillis()
        val restarted = AppRepository(app)
        waitFor("the error") { restarted.state.value.error != null }
        assertEquals("Подпись не подходит", restarted.state.value.error)
        // At least 2,000 ms between start and error shows that the retry waited for the backoff
        // before giving up.
        assertTrue("the second try waits for the backoff", System.currentTimeMillis() - started >= 2_000)
        assertFalse(restarted.authenticating.get())
    }

    @Test
    fun settingsRenameAndMoveTheAccount() {
        val repository = app.repository
        signUp(repository)
        // The RF endpoint points at the same stub under the name "localhost", so the socket's host
        // shows which region's endpoint is in use.
        System.setProperty("lorrotix.rfBaseUrl", server.baseUrl.replace("127.0.0.1", "localhost"))
        // A blank name is rejected before any request, so the error is checked right away without
        // waiting.
        repository.saveProfile("  ", Region.RF)
        assertEquals("Введите имя", repository.state.value.error)

        repository.saveProfile("Борис", Region.RF)
        waitFor("the new profile") { repository.state.value.me?.name == "Борис" }
        assertEquals(Region.RF, repository.state.value.me?.region)
        assertEquals(Region.RF, repository.currentRegion())
        waitFor("the control socket on the new endpoint") { repository.control?.request()?.url?.host == "localhost" }
        assertEquals("Борис", synchronized(server) { server.users.values.single().name })

        // Each move replaces the control socket; the replaced one's close leaves the app online.
        for (region in listOf(Region.EU, Region.RF, Region.EU)) {
            val replaced = repository.control
            repository.saveProfile("Борис", region)
            waitFor("the socket for $region") { repository.control !== replaced }
            // The 500 ms pause lets the replaced socket's close arrive; connected must still be
            // true afterwards.
            Thread.sleep(500)
            assertTrue(repository.state.value.connected)
        }
        waitFor("the user online") { server.isOnline(repository.state.value.me!!.id) }
        assertTrue(repository.state.value.connected)

        repository.setVideoQualityPreference(VideoQualityPreference.HIGH)
        // A freshly built repository reads HIGH back, which shows the preference was persisted.
        assertEquals(VideoQualityPreference.HIGH, AppRepository(app).state.value.videoQualityPreference)
    }

    @Test
    fun pushIdIsSentWithSignUpAndWhenItChanges() {
        val service = Robolectric.setupService(CallMessagingService::class.java)
        // A push id registered before sign-up must be sent with the sign-up request; a later
        // change is sent on its own, and unregistering removes the stored key.
        service.onRegistered("fid-1")
        signUp(app.repository)
        val user = synchronized(server) { server.users.values.single() }
        assertEquals("fid-1", user.fcmFid)

        service.onRegistered("fid-2")
        waitFor("the new push id") { synchronized(server) { user.fcmFid } == "fid-2" }
        service.onUnregistered("fid-2")
        assertFalse(prefs.contains("fcmFid"))
    }
}

/**
 * Registers in the EU region and waits until the app is connected and the server reports it
 * online. repository.token!! throws if no token was stored.
 */
fun signUp(repository: AppRepository, name: String = "Анна"): Person {
    repository.register(name, Region.EU)
    waitFor("sign-up") { repository.state.value.connected }
    waitFor("the server to see the app") { repository.api.seenOnline(repository.token!!) }
    return repository.state.value.me!!
}
