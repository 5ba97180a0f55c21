/*
 * Posts a delete action for one report to its admin endpoint and returns the JSON reply.
 */
package org.lanbetec.android.ui

import org.lanbetec.android.core.Api
import org.lanbetec.android.core.ReportItem
import org.json.JSONObject

internal suspend fun takeDownReport(report: ReportItem): JSONObject =
    Api.post("/admin/reports/${report.id}", JSONObject().put("action", "delete"))
