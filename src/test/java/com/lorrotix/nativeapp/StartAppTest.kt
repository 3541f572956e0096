/*
 * Signs a new user up from the onboarding screen: first with no name, expecting the repository's
 * error, then as Анна in Region.RF, waiting until Подключено appears. printScreen logs the visible
 * texts at each stage. The check on the server's user map runs only against a stub this class
 * started, because an external server's state is not reachable from here.
 */
package com.lorrotix.nativeapp

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.semantics.SemanticsNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorrotix.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start: LorroTixApplication and MainActivity as Robolectric creates them, against the stub
 * server named by -Dlorrotix.baseUrl (or one started here), printing the texts on screen.
 */
@RunWith(AndroidJUnit4::class)
class StartAppTest {
    private val external = System.getProperty("lorrotix.baseUrl")
    /**
     * Both are set when the test instance is built, before the rule starts the activity, so the
     * address is in place when the app starts.
     */
    private val server: StubServer? = if (external == null) startStub() else null

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() {
        server?.stop()
        // The property is cleared only if this class set it, so an address passed with -D stays
        // for later tests.
        if (server != null) System.clearProperty("lorrotix.baseUrl")
    }

    private fun printScreen(title: String) {
        val texts = mutableListOf<String>()
        // Depth first, each parent before its children. Editable text is wrapped in [ ] and
        // content descriptions in < >, so the log can tell them from plain text.
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts.add(it.text) }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts.add("[${it.text}]") }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts.add("<$it>") }
            node.children.forEach(::walk)
        }
        // The unmerged tree keeps texts on their own nodes instead of folding them into clickable
        // parents.
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("== $title: " + texts.joinToString(" | "))
    }

    @Test
    fun newUserSignsUpFromTheOnboardingScreen() {
        compose.onNodeWithText("Продолжить").assertExists()
        printScreen("onboarding")
        compose.onNodeWithText("Продолжить").performClick()
        // A click with no name must leave the error Введите имя in the repository's state instead
        // of registering.
        compose.waitUntil(5_000) { compose.activity.app().repository.state.value.error != null }
        assertEquals("Введите имя", compose.activity.app().repository.state.value.error)

        // More than one node carries the text Ваше имя, so the first one receives the input.
        compose.onAllNodesWithText("Ваше имя").onFirst().performTextInput("Анна")
        compose.onNodeWithText(Region.RF.title).performClick()
        compose.onNodeWithText("Продолжить").performClick()
        // Up to 15 s for registration and the control socket to connect.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Подключено")).fetchSemanticsNodes().isNotEmpty() }
        printScreen("contacts")
        val me = compose.activity.app().repository.state.value.me!!
        assertEquals("Анна", me.name)
        assertEquals(Region.RF, me.region)
        server?.let { assertTrue(it.users.containsKey(me.id)) }
    }
}

/**
 * The cast fails with ClassCastException if the activity's application is not LorroTixApplication.
 */
fun MainActivity.app() = application as LorroTixApplication
