/*
 * Helpers for GandalfManager: a log tag, the current screen orientation, and Gson conversion
 * between JSON strings and maps or lists. JvmName exposes these top-level functions to Java as
 * static methods of GandalfManagerKt.
 */
@file:JvmName("GandalfManagerKt")

package com.obnenor.gandalf.plugin

import android.app.Application
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal const val TAG: String = "[Gandalf]"

internal fun Application.getCurrentOrientation(): Int = resources.configuration.orientation

fun Map<String, Any>?.getJsonString(): String {
    return when {
        // A null map becomes "{}" instead of Gson's "null".
        this == null -> "{}"
        else -> Gson().toJson(this)
    }
}

fun List<Any>.getJsonString(): String = Gson().toJson(this)

/**
 * Any parse failure is logged and returns null instead of throwing, and callers treat null as no
 * parameters.
 */
fun Gson.parseMapFromString(jsonParam: String): MutableMap<String, Any?>? {
    return try {
        val typeToken = object : TypeToken<MutableMap<String, Any>>() {}.type
        fromJson(jsonParam, typeToken)
    } catch (e: Exception) {
        Log.e(TAG, "Can't parse map from json string: $jsonParam", e)
        null
    }
}

/**
 * Same failure handling as parseMapFromString; getContentList turns null into an empty tag list.
 */
fun Gson.parseStringArray(jsonParam: String): MutableList<String>? {
    return try {
        val typeToken = object : TypeToken<MutableList<String>>() {}.type
        fromJson(jsonParam, typeToken)
    } catch (e: Exception) {
        Log.e(TAG, "Can't parse list from json string: $jsonParam", e)
        null
    }
}
