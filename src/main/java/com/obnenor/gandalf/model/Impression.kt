/*
 * The last impression of one campaign as stored; time is epoch milliseconds.
 */
package com.obnenor.gandalf.model

class Impression(val campaignName: String, val event: String, val time: Long, val info: Map<String, Any?>?)
