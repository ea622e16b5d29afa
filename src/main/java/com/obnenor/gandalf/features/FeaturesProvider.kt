/*
 * Holds two feature maps, fetched values and defaults. Each typed getter tries the fetched map
 * first, then the defaults, and otherwise logs an error and returns a fixed fallback. Assigning
 * either map pushes Unit into a BehaviorSubject, which observeUpdate exposes.
 */
package com.obnenor.gandalf.features

import com.obnenor.gandalf.utils.Logger

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class FeaturesProvider : Features {

    /**
     * Replacing this map, even with null, notifies observers. A value here is used only when
     * features lacks a value of the matching type for the key.
     */
    internal var defaultFeatures: Map<String, Any>? = null
        set(value) {
            field = value
            updateEventSubject.onNext(Unit)
        }

    internal var features: Map<String, Any>? = null
        set(value) {
            field = value
            updateEventSubject.onNext(Unit)
        }

    /**
     * A BehaviorSubject replays its latest Unit to new subscribers, so a subscriber that arrives
     * after a map was set still gets an event.
     */
    private val updateEventSubject = BehaviorSubject.create<Unit>()

    private fun logValueNotFoundError(key: String, type: String) {
        Logger.logError("No value of type '$type' was found by key '$key'.")
    }

    override fun getAllDefaultFeatures() = defaultFeatures.orEmpty()

    override fun getAllFeatures() = features.orEmpty()

    override fun getBoolean(key: String): Boolean {
        // A value of the wrong type counts as missing: a String "true" under the key falls through
        // to the defaults, then to false.
        return features?.get(key) as? Boolean?: defaultFeatures?.get(key) as? Boolean ?:
            run {
                logValueNotFoundError(key, "Boolean")
                false
            }

    }

    override fun getCustom(key: String): Map<String, Any> {
        return features?.get(key) as? Map<String, Any>
                ?: defaultFeatures?.get(key) as? Map<String, Any>
                ?: run {
                    logValueNotFoundError(key, "Custom")
                    emptyMap()
                }
    }

    override fun <T> getCustomObject(key: String, objectClass: Class<T>): T? {
        return (features?.get(key) as? Map<String, Any>)?.parsedObject(objectClass)
                ?: (defaultFeatures?.get(key) as? Map<String, Any>)?.parsedObject(objectClass)
                ?: run {
                    logValueNotFoundError(key, objectClass.name)
                    null
                }
    }

    override fun getDouble(key: String): Double {
        // Any Number is accepted, so a stored Int 3 becomes 3.0.
        return (features?.get(key) as? Number)?.toDouble()
                ?: (defaultFeatures?.get(key) as? Number)?.toDouble()
                ?: run {
                    logValueNotFoundError(key, "Double")
                    0.0
                }
    }

    override fun getLong(key: String): Long {
        // Number.toLong truncates, so a stored 2.7 yields 2.
        return (features?.get(key) as? Number)?.toLong()
                ?: (defaultFeatures?.get(key) as? Number)?.toLong()
                ?: run {
                    logValueNotFoundError(key, "Long")
                    0L
                }
    }

    override fun getString(key: String): String {
        return features?.get(key) as? String
                ?: defaultFeatures?.get(key) as? String
                ?: run {
                    logValueNotFoundError(key, "String")
                    ""
                }
    }

    override fun observeUpdate(): Observable<Unit> {
        return updateEventSubject
    }
}
