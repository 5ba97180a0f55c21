/*
 * Posts the like call for one work, addressed by its id.
 */
package org.lanbetec.android.ui

import org.lanbetec.android.core.Api
import org.lanbetec.android.core.WorkDetail

internal suspend fun likeWorkRequest(work: WorkDetail) = Api.post("/works/${work.id}/like")
