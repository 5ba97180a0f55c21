/*
 * Closed set of navigation destinations: screens without arguments are single data objects, and
 * the rest are data classes that carry their IDs.
 */
package org.lanbetec.android.core

sealed class Route {
    data object Auth : Route()
    data object Verify : Route()
    /**
     * The tab index defaults to 0 when none is given.
     */
    data class Main(val tab: Int = 0) : Route()
    data class Detail(val workId: String) : Route()
    data class Profile(val userId: String) : Route()
    /**
     * editId defaults to null, so Compose() and Compose(null) compare equal.
     */
    data class Compose(val editId: String? = null) : Route()
    data object EditProfile : Route()
    data object Settings : Route()
    data object Favorites : Route()
    data object Notifications : Route()
    data object Messages : Route()
    data class Chat(val userId: String) : Route()
    data object Admin : Route()
    data object Drafts : Route()
    data class Affiliations(val id: String? = null) : Route()
}
