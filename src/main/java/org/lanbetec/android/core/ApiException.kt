/*
 * Error raised by Api that carries the HTTP status; code defaults to 0.
 */
package org.lanbetec.android.core

class ApiException(message: String, val code: Int = 0) : Exception(message)
