/*
 * Checks start-up paths. A saved token restores the user and the unread count. A cached user is
 * read back, while a rejected token clears both the token and the cache. A stored crash report is
 * shown, hidden and cleared.
 */
package org.lanbetec.android

import android.content.Context
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Prefs
import org.lanbetec.android.core.Store

/** Start, crash report. */
class StartAuthTest : JobTest() {
    @Test fun savedTokenRestoresTheUserAndShowsUnread() {
        val ann = register("ann"); val bob = register("bob")
        call(bob, "POST", "/works/${publish(ann, "晚霞")}/like")
        launch(ann)
        until { Store.unread == 1 }
        tap("我的"); see("ANN"); see("@ann")
    }

    @Test fun cachedUserIsRestoredAndA401LogsOut() {
        val ann = register("ann")
        Prefs.setUserJson(call(ann, "GET", "/me").toString())
        Store.restoreMe()
        assertEquals("ANN", Store.me?.name)
        Store.me = null
        // The server rejects this token, which must empty both the stored token and the cached
        // user JSON.
        launch("stale-token")
        until { Store.me == null && Prefs.token().isEmpty() && Prefs.userJson().isEmpty() }
    }

    @Test fun crashReportIsShownHiddenAndCleared() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        File(ctx.filesDir, "last_crash.txt").writeText("1\njava.lang.IllegalStateException: boom")
        // "关闭" only hides the report: the file stays, so it shows again after relaunch, and only
        // "清掉" removes it.
        launch(); see("boom", true); tap("关闭"); gone("boom")
        assertNotNull(CrashGuard.recent(ctx))
        relaunch(); see("boom", true); tap("清掉"); gone("boom")
        assertNull(CrashGuard.recent(ctx))
    }
}
