/*
 * The host's part for the tests and the start launcher: the replacement server from stubs/ on a
 * loopback port, the app pointed at it through og.api, PATCH allowed on the JVM's
 * HttpURLConnection (Android's accepts it), and a fresh, idle app state before each test.
 */
package org.lanbetec.android

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import kotlin.coroutines.ContinuationInterceptor
import org.junit.rules.ExternalResource
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Prefs
import org.lanbetec.android.core.Store
import org.lanbetec.android.stubs.GalleryServer

object TestHost {
    val server: GalleryServer by lazy {
        val f = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST") val methods = f.get(null) as Array<String>
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
        GalleryServer().also { System.setProperty("og.api", it.start()) }
    }

    /** Outer rule: an empty server and a logged-out app before the activity is launched. */
    class Fresh : ExternalResource() {
        override fun before() {
            server.reset()
            Prefs.init(ApplicationProvider.getApplicationContext())
            Api.token = ""
            Store.me = null; Store.unread = 0; Store.toast = null; Store.pendingDraft = null; Store.reset()
            Store.applyStyle("md3"); Store.applyDark("system"); Store.applyWatermark(false); Store.applyPalette("")
            // A test that failed can leave a write in flight whose dispatch on Compose's main dispatcher
            // was in the looper that Robolectric cleared: run what waits there, and apply the writes, so
            // that Compose's idling check does not wait for them forever.
            val main = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
            (main.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(main) as Runnable).run()
            Snapshot.sendApplyNotifications()
        }
    }
}
