/*
 * Sends the delete call for one work, addressed by its id.
 */
package org.lanbetec.android.ui

import org.lanbetec.android.core.Api
import org.lanbetec.android.core.WorkDetail

internal suspend fun deleteWorkRequest(work: WorkDetail) = Api.delete("/works/${work.id}")
