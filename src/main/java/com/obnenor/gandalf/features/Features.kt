/*
 * Read-only access to feature values keyed by string, through typed getters and whole-map views,
 * plus an Observable that emits Unit whenever the values change.
 */
package com.obnenor.gandalf.features

import io.reactivex.Observable

@Suppress("UNCHECKED_CAST")
interface Features {

    fun getAllDefaultFeatures(): Map<String, Any>

    fun getAllFeatures(): Map<String, Any>

    fun getLong(key: String): Long

    fun getDouble(key: String): Double

    fun getBoolean(key: String): Boolean

    fun getString(key: String): String

    fun getCustom(key: String): Map<String, Any>

    fun <T> getCustomObject(key: String, objectClass: Class<T>): T?

    /**
     * Observable which returns an event each time when features are updated
     */
    fun observeUpdate(): Observable<Unit>

}
