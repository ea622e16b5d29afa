/*
 * Wraps each Campaign kind as an engine-facing object. The base copies the name and stores the
 * type as a number. Subclasses add their product data as JSON strings, or pass the promo
 * destination as it is. Every value is copied once, in the constructor, and each class's from()
 * only calls that constructor.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.BannerCampaign
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.InAppCampaign
import com.obnenor.gandalf.model.InterstitialCampaign
import com.obnenor.gandalf.model.MultiSubscriptionCampaign
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.SubscriptionCampaign
import com.obnenor.gandalf.plugin.getJsonString
import com.obnenor.gandalf.plugin.model.GDFCampaignType

/**
 * type is the position of the campaign's GDFCampaignType.
 */
open class GDFCampaign(campaign: Campaign) {
    val name = campaign.name
    /**
     * INAPP maps to GDFCampaignType.InApp, whose ordinal is 2, so an in-app campaign has type 2.
     */
    val type = GDFCampaignType.from(campaign.getType()).ordinal

    companion object {
        fun from(campaign: Campaign) = GDFCampaign(campaign)
    }
}

class GDFBannerCampaign(campaign: BannerCampaign) : GDFCampaign(campaign) {
    companion object {
        fun from(campaign: BannerCampaign) = GDFBannerCampaign(campaign)
    }
}

class GDFInterstitialCampaign(campaign: InterstitialCampaign) : GDFCampaign(campaign) {
    companion object {
        fun from(campaign: InterstitialCampaign) = GDFInterstitialCampaign(campaign)
    }
}

/**
 * productContext is JSON.
 */
class GDFInAppCampaign(campaign: InAppCampaign) : GDFCampaign(campaign) {
    /**
     * Copied from the campaign's Product at construction.
     */
    val productId = campaign.product.productId
    /**
     * The product's context map is converted to JSON once.
     */
    val productContext = campaign.product.productContext.getJsonString()

    companion object {
        fun from(campaign: InAppCampaign) = GDFInAppCampaign(campaign)
    }
}

class GDFSubscriptionCampaign(campaign: SubscriptionCampaign) : GDFCampaign(campaign) {
    val productId = campaign.product.productId
    val productContext = campaign.product.productContext.getJsonString()

    companion object {
        fun from(campaign: SubscriptionCampaign) = GDFSubscriptionCampaign(campaign)
    }
}

/**
 * products is a JSON list of {productId, productContext}.
 */
class GDFMultiSubscriptionCampaign(campaign: MultiSubscriptionCampaign) : GDFCampaign(campaign) {
    /**
     * The whole product list becomes one JSON string.
     */
    val products = campaign.products.getJsonString()

    companion object {
        fun from(campaign: MultiSubscriptionCampaign) = GDFMultiSubscriptionCampaign(campaign)
    }
}

class GDFPromoCampaign(campaign: PromoCampaign) : GDFCampaign(campaign) {
    /**
     * Passed as the same object; it is null when the config gives none.
     */
    val destination = campaign.destination

    companion object {
        fun from(campaign: PromoCampaign) = GDFPromoCampaign(campaign)
    }
}
