/*
 * Base class for the UI tests: each test gets TestHost.Fresh wrapped around an empty Compose rule
 * and launches MainActivity itself through ActivityScenario. The app is driven by text finders
 * that wait up to ten seconds and, on failure, report the texts on screen. Server state is seeded
 * over the app's own Api object by swapping its token for the call, so seeding and the UI share
 * one client. The scenario is closed after each test.
 */
package org.lanbetec.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Prefs
import org.lanbetec.android.core.Store
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Drives MainActivity through its screens against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h1600dp")
abstract class JobTest {
    /**
     * Empty rule: no activity starts until launch, so data can be seeded first.
     */
    val rule = createEmptyComposeRule()
    /**
     * Fresh is the outer rule, so it is set up before the compose rule and torn down after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(TestHost.Fresh()).around(rule)
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close() }

    /** Starts the app, logged in when a token is given, and waits for the bottom bar. */
    fun launch(token: String? = null) {
        // The token is saved before the activity starts; with none given, whatever token is stored
        // stays as it is.
        token?.let { Prefs.setToken(it) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        see("搜索")
    }

    /**
     * Store.reset runs between close and launch so the next activity starts without the last one's
     * in-memory state.
     */
    fun relaunch(token: String? = null) { scenario?.close(); Store.reset(); launch(token) }

    fun see(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        try { rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() } }
        catch (e: Throwable) { throw AssertionError("'$text' not on screen: " + screenTexts(), e) }
        // Returns the first match; several nodes with the same text are not told apart.
        return rule.onAllNodes(hasText(text, substring))[0]
    }

    /**
     * An empty substring is contained in any text, so this takes every node that has text, read
     * from the unmerged tree.
     */
    fun screenTexts(): List<String> = rule.onAllNodes(hasText("", true), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { n -> n.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() }.map { it.text } }

    fun gone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, true)).fetchSemanticsNodes().isEmpty() }

    fun tap(text: String, substring: Boolean = false) {
        // Scrolling fails for nodes outside a scrollable parent; that failure is ignored and the
        // click still happens.
        see(text, substring).apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
    }

    fun type(placeholder: String, value: String) {
        // Matches editable nodes whose text or current content contains the given string, so a
        // filled field can also be found by its value.
        val m = hasSetTextAction() and hasText(placeholder, true)
        try { rule.waitUntil(10_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() } }
        catch (e: Throwable) { throw AssertionError("no field '$placeholder': " + screenTexts(), e) }
        // SetText rather than typed input: no focus, so no soft keyboard is left over for the next test
        val node = rule.onAllNodes(m)[0].apply { runCatching { performScrollTo() } }
        val current = node.fetchSemanticsNode().config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.EditableText)?.text ?: ""
        // Appends rather than replaces: a field holding "ANN" given "酱" ends up as "ANN酱".
        node.performTextReplacement(current + value)
    }

    /** Scrolls the first lazy list that can reach [text] to it. */
    fun scrollTo(text: String) {
        val lists = rule.onAllNodes(hasScrollToNodeAction())
        // Each scrollable node is tried in turn and the first that reaches the text ends the
        // search; if none can, nothing happens and no error is raised.
        for (i in 0 until lists.fetchSemanticsNodes().size) runCatching { lists[i].performScrollToNode(hasText(text, true)); return }
    }

    fun tapIcon(description: String) {
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasContentDescription(description))[0].performClick()
        rule.waitForIdle()
    }

    fun pngBytes(color: Int = android.graphics.Color.BLUE): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * Sends a solid 64 by 48 PNG as unwrapped Base64 in JSON and returns the new image id.
     */
    fun uploadImage(token: String): String = call(token, "POST", "/images", JSONObject().put("mime", "image/png")
        .put("data", android.util.Base64.encodeToString(pngBytes(), android.util.Base64.NO_WRAP))).getString("id")

    /** Answers the picker the uploader opened, as the system would: one registered content URI. */
    fun pickImage(color: Int = android.graphics.Color.BLUE) {
        val png = pngBytes(color)
        // nanoTime gives each pick its own URI, so a second pick in one test does not reuse the
        // first stream.
        val uri = Uri.parse("content://test.pictures/${System.nanoTime()}")
        scenario!!.onActivity { a ->
            shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
            // Takes the activity the app started for a result, which must already have been
            // started, and answers it with RESULT_OK and the URI.
            val started = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        rule.waitForIdle()
    }

    fun back() { scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }

    /**
     * Lets the UI settle before every check of the condition.
     */
    fun until(what: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); what() }

    /** Seeds the server through its REST API as the holder of [token]. */
    fun call(token: String, method: String, path: String, body: JSONObject = JSONObject()): JSONObject {
        // Api.token is restored in finally, so the app's own session is back even when the request
        // throws.
        val old = Api.token
        Api.token = token
        try {
            // Any method other than GET, PATCH or DELETE is sent as POST.
            return when (method) {
                "GET" -> Api.get(path)
                "PATCH" -> Api.patch(path, body)
                "DELETE" -> Api.delete(path)
                else -> Api.post(path, body)
            }
        } finally { Api.token = old }
    }

    /**
     * Registers with an empty token; the display name is the uid in upper case, so "ann" becomes
     * "ANN", and every account has the password "secret1".
     */
    fun register(uid: String, mode: String = "normal"): String = call("", "POST", "/auth/register",
        JSONObject().put("mode", mode).put("uid", uid).put("name", uid.uppercase()).put("password", "secret1")
            .put("email", "$uid@mail.test").put("deviceId", "dev-$uid")).getString("token")

    /**
     * The body is the title plus " 的正文" and the tag is "猫"; extra runs on the JSON object and can
     * add or overwrite keys before the work id is returned.
     */
    fun publish(token: String, title: String, extra: JSONObject.() -> Unit = {}): String =
        call(token, "POST", "/works", JSONObject().put("title", title).put("body", "$title 的正文")
            .put("tags", JSONArray().put("猫")).apply(extra)).getJSONObject("work").getString("id")
}
