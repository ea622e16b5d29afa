/*
 * Wraps Gson.fromJson; malformed JSON throws from Gson to the caller.
 */
package com.obnenor.gandalf.utils.extensions

import com.google.gson.Gson

fun <T> Gson.parseJsonString(json: String, classOfT: Class<T>): T = fromJson(json, classOfT)
