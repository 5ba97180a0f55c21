/*
 * Checks the rules beneath the screens by calling the parsers, Store, CrashGuard, ImageStore and
 * Api directly, with no screen driven. Robolectric runs it on the JVM, and native graphics mode
 * gives real pixel encoding and decoding for the Bitmap test. The rule below wraps every test, and
 * Store state such as the route stack and the signed-in user is set and checked inside single
 * tests.
 */
package org.lanbetec.android

import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.ApiException
import org.lanbetec.android.core.Route
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.User
import org.lanbetec.android.core.parseUser
import org.lanbetec.android.core.parseWork
import org.lanbetec.android.core.parseWorkDetail
import org.lanbetec.android.core.parseWorkList
import org.lanbetec.android.ui.ImageStore
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The rules under the jobs: JSON parsers, navigation, the crash record, image sampling, API errors. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoreRulesTest {
    /**
     * The get: target puts the annotation on the property getter, which is where JUnit looks for a
     * rule on a Kotlin property.
     */
    @get:Rule val fresh = TestHost.Fresh()

    @Test fun parsersFallBackToTheirSecondKeys() {
        // Both "posts" 3 and "works" 7 are present, and works reads 3, so "posts" takes priority
        // over "works".
        val u = parseUser(JSONObject("""{"id":"u9","uid":"ann","posts":3,"works":7,"verified":true}"""))!!
        assertEquals("u9", u.id); assertEquals(3, u.works); assertTrue(u.isVerified)
        assertNull(parseUser(null))
        val w = parseWork(JSONObject("""{"id":"w1","body":"b","favs":2,"comments":4,"isWarning":true,
            "attachments":[{"x":1},{"id":"img7"}],"tags":[{"name":"猫"},"狗",""],"authorUUID":"u2","authorName":"Bo"}"""))
        assertEquals("b", w.body); assertEquals(2, w.favs); assertEquals(4, w.comments); assertTrue(w.isWarning)
        // The attachment without an id is skipped, so cover is "img7". Tags may be objects or
        // plain strings, and the blank one is dropped. The author comes from the flat authorUUID
        // and authorName keys.
        assertEquals("img7", w.cover); assertEquals(listOf("猫", "狗"), w.tags); assertEquals("Bo", w.author!!.name)
        assertEquals("art", w.kind)
        // With no author keys at all, the author is null rather than a blank user.
        assertNull(parseWork(JSONObject("""{"id":"w2"}""")).author)
        val d = parseWorkDetail(JSONObject("""{"id":"w3","content":"c","body":"x","tags":[{"name":"猫"},{"id":"t2","name":"狗"}],
            "affiliation":{"id":"a1","name":"蛋仔"},"poll":{"id":"p1","options":[{"id":"o1","label":"A","votes":2}]},
            "relay":{"id":"r1","entries":[{"id":"e1","name":"n","idx":1}]},"attachments":[{"id":"i1"}]}"""))
        // "content" wins over "body", and a tag with no id uses its name as the id.
        assertEquals("c", d.body); assertEquals(listOf("猫" to "猫", "t2" to "狗"), d.tags)
        assertEquals("a1" to "蛋仔", d.affiliation); assertEquals(listOf("i1"), d.images)
        assertEquals(2, d.poll!!.options[0].votes); assertNull(d.poll!!.myVote); assertEquals(1, d.relay!!.entries[0].idx)
        // "posts" wins whenever it is present, even empty
        assertEquals(0, parseWorkList(JSONObject("""{"posts":[],"list":[{"id":"w"}]}""")).size)
        // Entries in the list that are not objects, here the number 1, are dropped.
        assertEquals(1, parseWorkList(JSONObject("""{"list":[{"id":"w"},1]}""")).size)
    }

    @Test fun navigationStackAndLoginGate() {
        // An empty stack has nothing to pop, so back reports false.
        assertFalse(Store.back())
        Store.navigate(Route.Settings); Store.navigate(Route.Favorites)
        // Two pushes then one back leave the first pushed route current.
        assertTrue(Store.back()); assertEquals(Route.Settings, Store.route)
        assertTrue(Store.needLogin("收藏"))
        assertEquals(Route.Auth, Store.route); assertEquals("登录后才能收藏", Store.toast)
        // The stack holds Settings and Auth, and the second gate call adds nothing.
        assertTrue(Store.needLogin()); assertEquals(2, Store.stack.size) // Auth is not pushed twice
        Store.reset(); assertEquals(Route.Main(), Store.route); assertTrue(Store.stack.isEmpty())
        // Once a user is set, the gate passes without navigating.
        Store.me = User("u", "u", "n", null, null, "", "", "", "user", false, false, 0, 0, 0, 0)
        assertFalse(Store.needLogin())
    }

    @Test fun crashRecordIsKeptForAWeekAndCleared() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // A no-op handler is installed first, so the handler that was in place before CrashGuard
        // does nothing during the test. The real one is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        try {
            CrashGuard.install(ctx)
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        } finally { Thread.setDefaultUncaughtExceptionHandler(prev) }
        assertTrue(CrashGuard.recent(ctx)!!.contains("IllegalStateException: boom"))
        val f = File(ctx.filesDir, "last_crash.txt")
        // Eight days exceeds the one-week window, so recent returns null even though the file is
        // there. The time is set back to now before clear, so the last null comes from clear and
        // not from age.
        f.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000)
        assertNull(CrashGuard.recent(ctx))
        f.setLastModified(System.currentTimeMillis())
        CrashGuard.clear(ctx)
        assertNull(CrashGuard.recent(ctx))
    }

    @Test fun imagesAreSampledAndScaledByTheKotlinFallbacks() {
        // A 4000×1000 image capped at 1600 keeps its 4:1 ratio and gives 1600×400.
        val big = Bitmap.createBitmap(4000, 1000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val (mime, b64, bytes) = ImageStore.compressToBase64(big, 1600)
        assertEquals("image/webp", mime); assertTrue(b64.isNotEmpty() && !b64.contains("\n"))
        val back = ImageStore.decode(bytes, 1600)!!
        assertEquals(1600, back.width); assertEquals(400, back.height)
        // 1600 / 2 fits 1000: decoded at half size
        assertEquals(800, ImageStore.decode(bytes, 1000)!!.width)
        // A cap of 0 decodes at the full 1600 width.
        assertEquals(1600, ImageStore.decode(bytes, 0)!!.width)
    }

    @Test fun serverErrorsBecomeApiExceptionsWithTheirCode() {
        TestHost.server
        try { Api.get("/me"); fail() } catch (e: ApiException) { assertEquals(401, e.code); assertEquals("请先登录", e.message) }
        try { Api.post("/auth/login", JSONObject().put("account", "nobody").put("password", "x")); fail() }
        catch (e: ApiException) { assertTrue(e.code in 400..499); assertTrue(e.message!!.isNotBlank()) }
        // A missing image is reported with its HTTP status inside the message.
        try { Api.bytes("/images/none"); fail() } catch (e: ApiException) { assertEquals("图片加载失败(404)", e.message) }
    }
}
