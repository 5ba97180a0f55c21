/*
 * A no-argument callback that navigates the store to the affiliations route for the held
 * affiliation's id.
 */
package org.lanbetec.android.ui

import org.lanbetec.android.core.Affiliation
import org.lanbetec.android.core.Route
import org.lanbetec.android.core.Store

class AffiliationNavAction(private val affiliation: Affiliation) : () -> Unit {
    override fun invoke() {
        Store.navigate(Route.Affiliations(affiliation.id))
    }
}
