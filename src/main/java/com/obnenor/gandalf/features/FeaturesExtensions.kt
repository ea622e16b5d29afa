package com.obnenor.gandalf.features

import com.obnenor.gandalf.utils.extensions.parseJsonString
import com.google.gson.Gson

/**
 * Null when Gson can't build T from the map.
 */
internal fun <T> Map<String, Any>.parsedObject(objectClass: Class<T>): T? {
    val gson = Gson()
    return try {
        gson.parseJsonString(gson.toJson(this), objectClass)
    } catch (e: Exception) {
        null
    }
}
