package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import org.lanbetec.android.core.Affiliation

/**
 * The click action of an affiliation row: selects [affiliation] on the form.
 */
internal class SelectAffiliationAction(
    private val affiliation: Affiliation,
    private val affIdState: MutableState<String?>,
) : () -> Unit {
    /**
     * Another row's click replaces the previous id, and clicking the selected row again keeps it.
     */
    override fun invoke() { affIdState.value = affiliation.id }
}
