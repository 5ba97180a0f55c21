/*
 * Plain data holder for an affiliation; banner may be null.
 */
package org.lanbetec.android.core

data class Affiliation(val id: String, val name: String, val intro: String, val banner: String?, val works: Int)
