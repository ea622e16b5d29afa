/*
 * Gson targets for one campaign entry of the config. NestedCampaign holds the product fields that
 * both a top-level entry and each entry of its campaigns list carry.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.plugin.model.campaigns.GDFPromoDestination
import com.google.gson.annotations.SerializedName

open class NestedCampaign {
    @SerializedName("product_id")
    var productId: String = ""
    @SerializedName("product_context")
    var productContext: Map<String, Any>? = null
}

class CampaignModel : NestedCampaign() {
    @SerializedName("name")
    var name: String = ""
    @SerializedName("type")
    lateinit var type: CampaignType
    @SerializedName("event")
    var event: String = ""
    @SerializedName("campaigns")
    var campaigns: List<NestedCampaign>? = null
    @SerializedName("destination")
    var destination: GDFPromoDestination? = null
}
