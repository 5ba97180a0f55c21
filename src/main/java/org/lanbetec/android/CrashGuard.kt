/*
 * Saves the stack trace of any uncaught exception to a file in app storage, so the next launch can
 * read it back and show it. install must run first to set the path and chain the handler. recent
 * and clear rebuild the same file name themselves, so they work even without install.
 */
package org.lanbetec.android

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

// 崩溃守护:把未捕获异常写入本地文件,下次打开时读出交给界面展示。
object CrashGuard {
    private var path: File? = null

    fun install(ctx: Context) {
        path = File(ctx.filesDir, "last_crash.txt")
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                // The first line holds the epoch-millis time and the rest is the trace, and each
                // crash overwrites the last one.
                path?.writeText("${System.currentTimeMillis()}\n$sw")
            }
            // Passes the exception to the previous handler afterwards, so that handler's behaviour
            // still runs once the file is written.
            prev?.uncaughtException(t, e)
        }
    }

    /** 取最近一次崩溃记录(7 天内);没有返回 null。 */
    fun recent(ctx: Context): String? {
        val f = File(ctx.filesDir, "last_crash.txt")
        if (!f.exists()) return null
        // Seven days is 604,800,000 ms, which still fits in an Int.
        if (System.currentTimeMillis() - f.lastModified() > 7 * 24 * 3600 * 1000) return null
        return f.readText().take(4000)
    }

    fun clear(ctx: Context) = runCatching { File(ctx.filesDir, "last_crash.txt").delete() }.let {}
}
