/*
 * When invoked, opens the detail route for the notification's work id; a notification without one
 * does nothing.
 */
package org.lanbetec.android.ui

import org.lanbetec.android.core.Notification
import org.lanbetec.android.core.Route
import org.lanbetec.android.core.Store

internal class NotificationOpener(private val notification: Notification) : () -> Unit {
    override fun invoke() {
        notification.workId?.let { Store.navigate(Route.Detail(it)) }
    }
}
