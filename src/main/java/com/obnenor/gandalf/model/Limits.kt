/*
 * Impression limits from the config; both are 0 when the config has none.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

class Limits {
    @SerializedName("impressions_per_session")
    var impressionsPerSession: Int = 0
    @SerializedName("impression_interval")
    var impressionInterval: Long = 0L
}
