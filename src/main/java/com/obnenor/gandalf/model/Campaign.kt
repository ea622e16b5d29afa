/*
 * Campaign models with a name, a triggering event and a fixed CampaignType, and one subclass per
 * kind. createFromModel turns a parsed CampaignModel into the matching subclass by its type.
 * Product kinds build a Product from the model, and a multi subscription builds one Product per
 * nested entry.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.plugin.model.campaigns.GDFPromoDestination

/**
 * type is private and read through getType().
 */
abstract class Campaign(val name: String, val event: String, private val type: CampaignType) {

    fun getType(): CampaignType = type

    companion object {
        /**
         * A when over every CampaignType value, so a new value cannot compile without a branch
         * here.
         */
        internal fun createFromModel(model: CampaignModel): Campaign = when (model.type) {
            CampaignType.BANNER -> BannerCampaign(model.name, model.event)
            CampaignType.INTERSTITIAL -> InterstitialCampaign(model.name, model.event)
            CampaignType.INAPP -> InAppCampaign(model.name, model.event, Product.createFrom(model))
            CampaignType.SUBSCRIPTION -> SubscriptionCampaign(model.name, model.event, Product.createFrom(model))
            CampaignType.MULTI_SUBSCRIPTION ->
                MultiSubscriptionCampaign(model.name, model.event, model.campaigns.orEmpty().map { Product.createFrom(it) })
            // Both kinds share PromoCampaign and keep the model's own type.
            CampaignType.CROSS_PROMO, CampaignType.EXTERNAL ->
                PromoCampaign(model.name, model.event, model.type, model.destination)
        }
    }
}

class BannerCampaign(name: String, event: String) : Campaign(name, event, CampaignType.BANNER)

class InterstitialCampaign(name: String, event: String) : Campaign(name, event, CampaignType.INTERSTITIAL)

class InAppCampaign(name: String, event: String, val product: Product) : Campaign(name, event, CampaignType.INAPP)

class SubscriptionCampaign(name: String, event: String, val product: Product) :
    Campaign(name, event, CampaignType.SUBSCRIPTION)

class MultiSubscriptionCampaign(name: String, event: String, val products: List<Product>) :
    Campaign(name, event, CampaignType.MULTI_SUBSCRIPTION)

/**
 * A cross-promo or external campaign.
 */
class PromoCampaign(name: String, event: String, type: CampaignType, val destination: GDFPromoDestination?) :
    Campaign(name, event, type)
