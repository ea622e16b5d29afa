package com.obnenor.gandalf.plugin.model.campaigns

import com.google.gson.annotations.SerializedName

enum class GDFDestinationType {
    @SerializedName("application") Application,
    @SerializedName("link") Link
}

/**
 * value is a package name for Application and a URL for Link.
 */
class GDFPromoDestination(
    @SerializedName("type") private val type: GDFDestinationType,
    @SerializedName("value") private val value: String
) {
    fun getType() = type

    fun getValue() = value
}
