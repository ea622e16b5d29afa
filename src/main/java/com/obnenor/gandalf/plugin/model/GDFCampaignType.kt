/*
 * Engine-side campaign types, each wrapping one CampaignType. An entry's ordinal is the number the
 * engine uses, so reordering the entries changes those numbers.
 */
package com.obnenor.gandalf.plugin.model

import com.obnenor.gandalf.model.CampaignType

/**
 * The engine passes a campaign type as its position here, 0 to 6.
 */
enum class GDFCampaignType(internal val campaignType: CampaignType) {
    Banner(CampaignType.BANNER),
    Interstitial(CampaignType.INTERSTITIAL),
    InApp(CampaignType.INAPP),
    Subscription(CampaignType.SUBSCRIPTION),
    MultiSubscription(CampaignType.MULTI_SUBSCRIPTION),
    CrossPromo(CampaignType.CROSS_PROMO),
    External(CampaignType.EXTERNAL);

    companion object {
        /**
         * A number outside 0..6 throws ArrayIndexOutOfBoundsException.
         */
        fun from(type: Int): GDFCampaignType = values()[type]

        /**
         * Each CampaignType has exactly one entry here, so first() always finds a match.
         */
        fun from(type: CampaignType): GDFCampaignType = values().first { it.campaignType == type }
    }
}

fun GDFCampaignType.getMapType(): CampaignType = campaignType
