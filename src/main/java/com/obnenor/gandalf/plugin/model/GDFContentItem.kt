/*
 * Flattens a ContentItem for the engine; null tags become an empty list before the JSON
 * conversion.
 */
package com.obnenor.gandalf.plugin.model

import com.obnenor.gandalf.model.ContentItem
import com.obnenor.gandalf.plugin.getJsonString

/**
 * tags and data are JSON strings.
 */
class GDFContentItem(val key: String, val date: Long, val tags: String, val data: String)

fun ContentItem.getMapToGDFContent() = GDFContentItem(key, date, tags.orEmpty().getJsonString(), data.getJsonString())
