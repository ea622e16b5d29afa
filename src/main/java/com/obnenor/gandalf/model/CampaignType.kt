/*
 * Campaign kinds. @SerializedName gives the JSON names used both when reading the config and when
 * Gson writes them into event params.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

enum class CampaignType {
    @SerializedName("banner") BANNER,
    @SerializedName("interstitial") INTERSTITIAL,
    @SerializedName("inapp") INAPP,
    @SerializedName("subscription") SUBSCRIPTION,
    @SerializedName("multi_subscription") MULTI_SUBSCRIPTION,
    @SerializedName("cross_promo") CROSS_PROMO,
    @SerializedName("external") EXTERNAL
}
