/*
 * Startup activity: it installs crash capture before any other setup, loads the saved token into
 * Api, then hands any recent crash report to the Compose root.
 */
package org.lanbetec.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Prefs
import org.lanbetec.android.ui.AppRoot

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashGuard.install(this)   // 先装守护,后面任何初始化失败都能被记下来
        Prefs.init(this)
        // Must come after Prefs.init, which sets Prefs up.
        Api.token = Prefs.token()
        enableEdgeToEdge()
        val crash = CrashGuard.recent(this)   // 上次的崩溃记录(交给界面展示)
        setContent { AppRoot(initialCrash = crash) }
    }
}
