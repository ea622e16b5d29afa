/*
 * Copies the two Limits values into the engine-facing object.
 */
package com.obnenor.gandalf.plugin.model

import com.obnenor.gandalf.model.Limits

class GDFLimits(val impressionsPerSession: Int, val impressionInterval: Long)

fun Limits.getMapToGDFLimits() = GDFLimits(impressionsPerSession, impressionInterval)
