/*
 * Gson-mapped campaign payload whose computed properties rebuild derived views from the raw model
 * lists on every access.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

class CampaignsContext {
    @SerializedName("product_ids")
    var defaultProducts: List<DefaultProduct>? = null
    @SerializedName("limits")
    var limits: Limits? = null
    @SerializedName("campaigns")
    var campaignModels: List<CampaignModel>? = null
    @SerializedName("native_elements")
    var elementModels: List<NativeElement>? = null
    @SerializedName("default_content")
    var defaultContent: List<DefaultContentItem>? = null
    @SerializedName("content")
    var content: Map<String, ContentGroup> = emptyMap()
    @SerializedName("app_features")
    var features: Map<String, Any?>? = null

    val campaigns: List<Campaign>? get() = campaignModels?.map { Campaign.createFromModel(it) }

    /**
     * Maps each element name to its parameter names; for example, element "x" with params a and b
     * gives "x" to [a, b]. With duplicate names, toMap keeps the later entry.
     */
    val nativeElements: Map<String, List<String>> get() = elementModels?.map { it.name to (it.params?.map { it.name } ?: emptyList()) }?.toMap() ?: emptyMap()

    val spots get() = elementModels?.filter { it.type == "spot" }?.map { it.name } ?: emptyList()
}
