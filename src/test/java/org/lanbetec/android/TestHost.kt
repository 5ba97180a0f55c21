/*
 * The host's part for the tests and the start launcher: the replacement server from stubs/ on a
 * loopback port, the app pointed at it through og.api, PATCH allowed on the JVM's
 * HttpURLConnection (Android's accepts it), and a fresh app state before each activity starts.
 */
package org.lanbetec.android

import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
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
            Store.me = null; Store.unread = 0; Store.toast = null; Store.reset()
            Store.applyStyle("md3"); Store.applyDark("system")
        }
    }
}
