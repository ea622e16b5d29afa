/*
 * Wraps one Gandalf client in a process-wide singleton and forwards setup, feature, content,
 * campaign and tracking calls to it, turning results into plugin models or JSON strings.
 * Subscription status, referrer, environment and logging can be set before init; they are stored
 * and copied onto the client when init creates it, and pushed straight through after that. Init
 * must run first, because every call routed through getGandalfClient throws IllegalStateException
 * while the client is null. provideCampaignFor caches the latest campaign and promo destination
 * for each campaign type, and the getCurrent methods and openCampaignDestination read only from
 * that cache.
 */
package com.obnenor.gandalf.plugin

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.util.Log

import com.obnenor.gandalf.Gandalf
import com.obnenor.gandalf.model.BannerCampaign
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.model.InAppCampaign
import com.obnenor.gandalf.model.InterstitialCampaign
import com.obnenor.gandalf.model.MultiSubscriptionCampaign
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.SubscriptionCampaign
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.plugin.model.GDFCampaignType
import com.obnenor.gandalf.plugin.model.GDFContentItem
import com.obnenor.gandalf.plugin.model.GDFLimits
import com.obnenor.gandalf.plugin.model.getMapType
import com.obnenor.gandalf.plugin.model.getMapToGDFContent
import com.obnenor.gandalf.plugin.model.getMapToGDFLimits
import com.obnenor.gandalf.plugin.model.campaigns.GDFBannerCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFDestinationType
import com.obnenor.gandalf.plugin.model.campaigns.GDFInAppCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFInAppProduct
import com.obnenor.gandalf.plugin.model.campaigns.GDFInterstitialCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFMultiSubscriptionCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFPromoCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFPromoDestination
import com.obnenor.gandalf.plugin.model.campaigns.GDFSubscriptionCampaign
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers

class GandalfManager {
    /**
     * Null until the first init; isInitialized tests only this field.
     */
    private var client: Gandalf? = null
    /**
     * Replaced on every init call, even one that returns early, so isPortraitOrientation always
     * uses the most recently passed application.
     */
    private var application: Application? = null
    /**
     * Read on each feature update rather than captured when the subscription is made, so a
     * callback set after init still gets later updates.
     */
    private var featureUpdateCallback: OnFeaturesUpdateCallback? = null

    // region Public definition

    companion object {
        private val instance = GandalfManager()

        /**
         * Each call returns the same manager, so its client and campaign cache are shared by all
         * callers.
         */
        @JvmStatic
        fun getInstance(): GandalfManager = instance
    }

    /**
     * A null value is stored here but not sent to the client, because return@apply leaves before
     * the assignment, so the client keeps its previous status.
     */
    var subscriptionStatus: SubscriptionState? = null
        set(value) {
            field = value
            client?.apply {
                subscriptionStatus = value ?: return@apply
            }
        }

    /**
     * Unlike subscriptionStatus and environment, a null referrer is passed through to the client.
     */
    var referrerId: String? = null
        set(value) {
            field = value
            client?.apply {
                referrerId = value
            }
        }

    /**
     * Same rule as subscriptionStatus: null is kept locally and the client's current environment
     * stays unchanged.
     */
    var environment: Environment? = null
        set(value) {
            field = value
            client?.apply {
                environment = value ?: return@apply
            }
        }

    /**
     * Defaults to true and is copied onto the client at init even if it was never set.
     */
    var isLoggingEnabled: Boolean = true
        set(value) {
            field = value
            client?.apply {
                isLoggingEnabled = value
            }
        }

    /**
     * Only the first call creates a client; later calls just replace the stored application, and
     * their appName, defaultConfig and clientId are ignored.
     */
    fun init(
        application: Application,
        appName: String,
        defaultConfig: String,
        clientId: String? = null
    ) {
        this.application = application
        if (isInitialized()) {
            Log.d(TAG, "Gandalf sdk already initialized.")
            return
        }

        client = Gandalf(application, appName, defaultConfig, clientId)
        // Values set before init are applied here; environment and subscription status only when
        // non-null, so otherwise the client keeps its own defaults.
        environment?.also {
            client?.environment = it
        }
        subscriptionStatus?.also {
            client?.subscriptionStatus = it
        }
        client?.referrerId = referrerId
        client?.isLoggingEnabled = isLoggingEnabled

        // The feature subscription is made only here, so the callback can fire only after a
        // successful first init.
        observeFeaturesUpdate()

        Log.d(TAG, "Gandalf sdk initialization complete.")
    }

    fun isInitialized(): Boolean = client != null

    /**
     * Like most forwarding methods below, this throws IllegalStateException if init has not run.
     */
    fun setup() {
        getGandalfClient().initialSetup()
    }

    fun update() {
        getGandalfClient().update()
    }

    fun setGameLevel(level: Int) {
        getGandalfClient().setGameLevel(level)
    }

    fun setGameMaxLevel(level: Int) {
        getGandalfClient().setGameMaxLevel(level)
    }

    fun setGameMode(mode: String) {
        getGandalfClient().setGameMode(mode)
    }

    /**
     * Replaces any earlier callback; only the latest one is invoked.
     */
    fun setOnFeaturesUpdateCallback(callback: OnFeaturesUpdateCallback) {
        featureUpdateCallback = callback
    }

    // region Features and A/B tests

    fun getAllFeatures(): String {
        return getGandalfClient().features.getAllFeatures().getJsonString()
    }

    fun getAllDefaultFeatures(): String {
        return getGandalfClient().features.getAllDefaultFeatures().getJsonString()
    }

    // endregion Features and A/B tests

    // region Content

    fun getLatestContent(group: String, key: String): GDFContentItem? {
        return getGandalfClient().getLatestContent(group, key)?.getMapToGDFContent()
    }

    fun getEarliestContent(group: String, key: String): GDFContentItem? {
        return getGandalfClient().getEarliestContent(group, key)?.getMapToGDFContent()
    }

    fun getContentList(
        group: String,
        key: String,
        tagsString: String? = null
    ): String {
        // tagsString must be a JSON array of strings. For example, ["a","b"] gives listOf("a",
        // "b"), while null or unparsable text (parseStringArray logs and returns null) gives an
        // empty list.
        val tags = tagsString?.let { Gson().parseStringArray(it) } ?: emptyList()
        return getGandalfClient().getContentList(group, key, tags).getJsonString()
    }

    // endregion Content

    // region Campaigns

    fun provideCampaignFor(event: String): GDFCampaign? {
        // When the client has no campaign for the event, null is returned and the cache keeps its
        // earlier entries.
        val campaign = getGandalfClient().campaign(event)

        campaign?.also {
            val campaignType = GDFCampaignType.from(it.getType())
            // Overwrites any earlier campaign of the same type. A destination is stored only for a
            // PromoCampaign with a non-null destination, so a newer campaign without one leaves
            // the old destination in place.
            GDFCAMPAIGN_TYPE_TO_CAMPAIGN[campaignType] = it
            (it as? PromoCampaign)?.destination?.also { destination -> GDFCAMPAIGN_TYPE_TO_DESTINATION[campaignType] = destination }
        }

        return campaign?.let { GDFCampaign.from(it) }
    }

    /**
     * Null if no banner has been provided yet or the cached entry is not a BannerCampaign; the
     * other getCurrent methods follow the same pattern for their types.
     */
    fun getCurrentBannerCampaign(): GDFBannerCampaign? {
        return (GDFCAMPAIGN_TYPE_TO_CAMPAIGN[GDFCampaignType.Banner] as? BannerCampaign)?.let {
            GDFBannerCampaign.from(
                it
            )
        }
    }

    fun getCurrentInterstitialCampaign(): GDFInterstitialCampaign? {
        return (GDFCAMPAIGN_TYPE_TO_CAMPAIGN[GDFCampaignType.Interstitial] as? InterstitialCampaign)?.let {
            GDFInterstitialCampaign.from(
                it
            )
        }
    }

    fun getCurrentInAppCampaign(): GDFInAppCampaign? {
        return (GDFCAMPAIGN_TYPE_TO_CAMPAIGN[GDFCampaignType.InApp] as? InAppCampaign)?.let {
            GDFInAppCampaign.from(
                it
            )
        }
    }

    fun getCurrentSubscriptionCampaign(): GDFSubscriptionCampaign? {
        return (GDFCAMPAIGN_TYPE_TO_CAMPAIGN[GDFCampaignType.Subscription] as? SubscriptionCampaign)?.let {
            GDFSubscriptionCampaign.from(
                it
            )
        }
    }

    fun getCurrentMultiSubscriptionCampaign(): GDFMultiSubscriptionCampaign? {
        return (GDFCAMPAIGN_TYPE_TO_CAMPAIGN[GDFCampaignType.MultiSubscription] as? MultiSubscriptionCampaign)?.let {
            GDFMultiSubscriptionCampaign.from(
                it
            )
        }
    }

    fun getCurrentCrossPromoCampaign(): GDFPromoCampaign? {
        return (GDFCAMPAIGN_TYPE_TO_CAMPAIGN[GDFCampaignType.CrossPromo] as? PromoCampaign)?.let {
            GDFPromoCampaign.from(
                it
            )
        }
    }

    /**
     * CrossPromo and External are separate cache keys, but both must hold a PromoCampaign.
     */
    fun getCurrentExternalCampaign(): GDFPromoCampaign? {
        return (GDFCAMPAIGN_TYPE_TO_CAMPAIGN[GDFCampaignType.External] as? PromoCampaign)?.let {
            GDFPromoCampaign.from(
                it
            )
        }
    }

    /**
     * Reads client directly instead of using getGandalfClient, so before init this returns "[]"
     * rather than throwing.
     */
    fun getInAppProducts(): String {
        return (client?.inappProducts ?: emptyList()).map { GDFInAppProduct.from(it) }.getJsonString()
    }

    fun getSubscriptionProducts(): String {
        return (client?.subscriptionProducts ?: emptyList()).getJsonString()
    }

    /**
     * Returns false before init, because a null orientation never equals ORIENTATION_PORTRAIT.
     */
    fun isPortraitOrientation(): Boolean {
        return application?.getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT
    }

    /**
     * Does nothing unless provideCampaignFor has cached a destination for this type.
     */
    fun openCampaignDestination(context: Context, type: Int) {
        val campaignType = GDFCampaignType.from(type)

        GDFCAMPAIGN_TYPE_TO_DESTINATION[campaignType]?.also {
            when (it.getType()) {
                // For an Application destination the value is a package name, while for a Link
                // destination it is a URL.
                GDFDestinationType.Application -> openPromoApplication(
                    context,
                    it.getValue()
                )
                GDFDestinationType.Link -> openPromoLink(context, it.getValue())
            }
        }
    }

    // endregion Campaigns

    // region Tracking

    fun trackCustomEvent(event: String, params: String) =
        getGandalfClient().trackCustomEvent(event, Gson().parseMapFromString(params))

    fun trackAppLaunch() = getGandalfClient().trackAppLaunch()

    /**
     * Integer type codes from the caller go through GDFCampaignType.from and getMapType to reach
     * the client's own campaign type.
     */
    fun trackClick(type: Int) = getGandalfClient().trackClick(GDFCampaignType.from(type).getMapType())

    fun trackImpression(type: Int) = getGandalfClient().trackImpression(GDFCampaignType.from(type).getMapType())

    fun trackImpressionFail(type: Int, reason: String) =
        getGandalfClient().trackImpressionFail(GDFCampaignType.from(type).getMapType(), reason)

    /**
     * info must be a JSON object string; if it cannot be parsed, a null map is passed to the
     * client.
     */
    fun trackImpressionWithInfo(type: Int, info: String) {
        val campaignType = GDFCampaignType.from(type)
        getGandalfClient().trackImpression(
            campaignType.getMapType(),
            Gson().parseMapFromString(info)
        )
    }

    fun trackPurchaseClick(type: Int, productId: String) {
        getGandalfClient().trackPurchaseClick(GDFCampaignType.from(type).getMapType(), productId)
    }

    fun trackExternalInApp(productId: String, price: String, currency: String) =
        getGandalfClient().trackExternalInApp(productId, price, currency)

    fun trackInApp(productId: String, price: String, currency: String) =
        getGandalfClient().trackInApp(productId, price, currency)

    fun trackSubscriptionActivation(
        isTrial: Boolean,
        productId: String,
        price: String,
        currency: String
    ) {
        getGandalfClient().trackSubscriptionActivation(isTrial, productId, price, currency)
    }

    /**
     * Throws before init instead of returning an empty id.
     */
    fun getClientId(): String = getGandalfClient().clientId

    fun getLastImpression(campaignType: Int, campaignName: String, event: String): Impression? =
        getGandalfClient().getLastImpression(GDFCampaignType.from(campaignType).getMapType(), campaignName, event)

    fun hasProcessedPurchase(product: String): Boolean =
        getGandalfClient().hasProcessedPurchase(product)

    fun getLimits(): GDFLimits {
        return getGandalfClient().getLimits().getMapToGDFLimits()
    }

    // endregion Tracking

    // endregion Public definition

    // region Private definition
    private fun getGandalfClient() = client
        ?: throw IllegalStateException("Gandalf client was not initialized.")

    /**
     * Filled only by provideCampaignFor and held in memory on the singleton, so each type keeps
     * its most recent campaign until replaced.
     */
    private val GDFCAMPAIGN_TYPE_TO_CAMPAIGN: MutableMap<GDFCampaignType, Campaign> =
        mutableMapOf()
    private val GDFCAMPAIGN_TYPE_TO_DESTINATION: MutableMap<GDFCampaignType, GDFPromoDestination> =
        mutableMapOf()

    /**
     * Called only from init right after client is assigned, so the non-null assertion holds there;
     * observeOn makes the callback run on the Android main thread.
     */
    private fun observeFeaturesUpdate() {
        client!!.features.observeUpdate()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { featureUpdateCallback?.onUpdate() }
    }

    /**
     * Tries the market scheme first. If no activity handles it, falls back to the Play Store web
     * page. An ActivityNotFoundException from the fallback is not caught and reaches the caller.
     */
    private fun openPromoApplication(context: Context, packageName: String) {
        try {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")
                )
            )
        } catch (exception: ActivityNotFoundException) {
            Log.e(TAG, "Can't open promo app page.", exception)
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    /**
     * If no installed app can handle the URL, the failure is logged and nothing is opened.
     */
    private fun openPromoLink(context: Context, url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (exception: ActivityNotFoundException) {
            Log.e(TAG, "Can't resolve app to open promo link: $url")
        }
    }

    // endregion Private definition
}
