/*
 * Chainable helper that puts a JSON key only when cond is true.
 */
package org.lanbetec.android.core

import org.json.JSONObject

fun JSONObject.putIf(cond: Boolean, key: String, value: Any): JSONObject {
    if (cond) put(key, value)
    return this
}
