/*
 * Serves campaigns, content, products, limits and features from a campaigns config, and sends
 * analytics events. The config starts as the parsed defaultConfig. Each successful update()
 * replaces it whole with the server's config, and every getter reads the current one through
 * config. initialSetup() ties update() to each session start. Each track call builds one JSON body
 * with the game context and session counts and posts it on Schedulers.io(). Campaign events name
 * the campaign that campaign() last returned for their type, so campaign() must come first for a
 * name to be sent. Both update() and tracking need environment set first, or they only log.
 */
package com.obnenor.gandalf

import android.app.Application
import com.obnenor.gandalf.core.GeneralStorage
import com.obnenor.gandalf.features.Features
import com.obnenor.gandalf.features.FeaturesProvider
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.CampaignsContext
import com.obnenor.gandalf.model.ContentItem
import com.obnenor.gandalf.model.DefaultProduct
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.model.Limits
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.network.HttpClient
import com.obnenor.gandalf.session.SessionCounter
import com.obnenor.gandalf.session.SessionManager
import com.obnenor.gandalf.utils.Logger
import com.obnenor.gandalf.utils.extensions.observeSessionStart
import com.obnenor.gandalf.utils.extensions.parseJsonString
import com.google.gson.Gson

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * The client behind GandalfManager. Network work runs on Schedulers.io(); its failures are logged,
 * never thrown.
 */
class Gandalf(
    application: Application,
    private val appName: String,
    defaultConfig: String,
    clientId: String?
) {
    private val gson = Gson()
    private val http = HttpClient(gson)
    private val storage = GeneralStorage(application)
    private val sessionManager = SessionManager(application)
    private val sessionCounter = SessionCounter(storage, sessionManager)
    private val featuresProvider = FeaturesProvider()

    /**
     * Parsed in the constructor, so malformed defaultConfig JSON makes the constructor throw.
     */
    private val defaults = gson.parseJsonString(defaultConfig, CampaignsContext::class.java)
    @Volatile
    private var remoteConfig: CampaignsContext? = null
    /**
     * The remote config wins whole, with no merge per field: defaults listing inapp p1 and a
     * remote config listing inapp p2 give only p2.
     */
    private val config get() = remoteConfig ?: defaults

    /** The last campaign given for each type; campaign events name it. */
    private val lastCampaigns = mutableMapOf<CampaignType, Campaign>()
    /**
     * Null until set; Gson leaves null values out of the event body, so an unset level sends no
     * "level" key.
     */
    private var level: Int? = null
    private var maxLevel: Int? = null
    private var mode: String? = null

    /**
     * While null, update() and every track call log an error and return without a request.
     */
    var environment: Environment? = null
    /**
     * Read when each event is built, so a change applies to the events that follow.
     */
    var subscriptionStatus: SubscriptionState = SubscriptionState.UNKNOWN
    var referrerId: String? = null
    /**
     * Delegates to the Logger object, so the flag is shared by every instance.
     */
    var isLoggingEnabled: Boolean by Logger::isEnabled

    /**
     * Read once at construction: a given id wins, else the one kept in storage.
     */
    val clientId: String = clientId ?: storage.clientId
    val features: Features get() = featuresProvider
    val inappProducts: List<DefaultProduct> get() = products("inapp")
    /**
     * Subscription products are exposed as bare product IDs, while inapp ones keep the whole
     * DefaultProduct.
     */
    val subscriptionProducts: List<String> get() = products("subscription").map { it.productId }

    init {
        // Only the defaults go in here; update() later sets the remote features, and these stay as
        // the fallback set.
        featuresProvider.defaultFeatures = defaults.features.asFeatures()
    }

    /**
     * Each session start, the first one included, fetches the config.
     */
    fun initialSetup() {
        // Attached before sessionManager.start(), so the first session start reaches update() as
        // well.
        sessionManager.observeSessionStart { update() }
        sessionCounter.start()
        sessionManager.start()
    }

    fun update() {
        // Logs and returns Unit, so nothing is fetched while environment is null.
        val url = environment?.url ?: return Logger.logError("No environment is set, so the config is not fetched.")
        // For appName "game" this GETs <url>/config/game and parses the body; HttpClient throws on
        // a non-2xx answer.
        Single.fromCallable { http.get("$url/config/$appName", CampaignsContext::class.java) }
            .subscribeOn(Schedulers.io())
            .subscribe({
                // Runs on the io thread. On failure neither the config nor the features change, so
                // the defaults, or the last fetched config, stay in use.
                remoteConfig = it
                featuresProvider.features = it.features.asFeatures()
            }, { Logger.logError("Can't fetch the config.", it) })
    }

    fun setGameLevel(level: Int) {
        this.level = level
    }

    fun setGameMaxLevel(level: Int) {
        maxLevel = level
    }

    fun setGameMode(mode: String) {
        this.mode = mode
    }

    // region Content

    /**
     * The group's items with the key, else the default_content items of that group and key.
     */
    private fun contentItems(group: String, key: String): List<ContentItem> = with(config) {
        // An empty match counts as none. If group "g" holds only items with key "k", key "d" finds
        // nothing there and falls back to default_content entries with group "g" and key "d".
        content[group]?.items?.filter { it.key == key }?.takeIf { it.isNotEmpty() }
            ?: defaultContent.orEmpty().filter { it.group == group && it.key == key }
    }

    /**
     * Null when no item matches; on equal dates the first in list order wins. Items dated 2, 3, 1
     * give 3.
     */
    fun getLatestContent(group: String, key: String) = contentItems(group, key).maxByOrNull { it.date }

    /**
     * Uses the same items as getLatestContent; dates 2, 3, 1 give 1.
     */
    fun getEarliestContent(group: String, key: String) = contentItems(group, key).minByOrNull { it.date }

    /**
     * Keeps items whose tags include every requested tag, in config order. An empty tags list
     * keeps all items, and an item with null tags passes only then. Tags ["x"] over items tagged
     * [x,y], [x], [y] keep the first two.
     */
    fun getContentList(group: String, key: String, tags: List<String>) =
        contentItems(group, key).filter { it.tags.orEmpty().containsAll(tags) }

    // endregion Content

    fun campaign(event: String): Campaign? =
        config.campaigns?.firstOrNull { it.event == event }?.also { lastCampaigns[it.getType()] = it }

    /**
     * A config without limits gives a fresh Limits with both values 0.
     */
    fun getLimits(): Limits = config.limits ?: Limits()

    /**
     * Matches the type string exactly, as "inapp" or "subscription".
     */
    private fun products(type: String) = config.defaultProducts.orEmpty().filter { it.type == type }

    // region Tracking

    fun trackCustomEvent(event: String, params: Map<String, Any?>?) = track(event, params)

    /**
     * With no params, the body's "params" is null and Gson leaves it out.
     */
    fun trackAppLaunch() = track("app_launch")

    fun trackClick(type: CampaignType) {
        trackCampaignEvent("click", type)
    }

    fun trackImpression(type: CampaignType, info: Map<String, Any?>? = null) {
        // info is nested under "info". The impression is saved only when campaign() has given a
        // campaign of this type, under that campaign's name and event, and it replaces the
        // previous one. It is saved locally whatever the post's outcome.
        trackCampaignEvent("impression", type, mapOf("info" to info))?.also {
            storage.saveImpression(type, Impression(it.name, it.event, System.currentTimeMillis(), info))
        }
    }

    fun trackImpressionFail(type: CampaignType, reason: String) {
        trackCampaignEvent("impression_fail", type, mapOf("reason" to reason))
    }

    fun trackPurchaseClick(type: CampaignType, productId: String) {
        trackCampaignEvent("purchase_click", type, mapOf("product_id" to productId))
    }

    fun trackInApp(productId: String, price: String, currency: String) =
        trackPurchase("inapp", productId, mapOf("price" to price, "currency" to currency))

    fun trackExternalInApp(productId: String, price: String, currency: String) =
        trackPurchase("external_inapp", productId, mapOf("price" to price, "currency" to currency))

    fun trackSubscriptionActivation(isTrial: Boolean, productId: String, price: String, currency: String) =
        trackPurchase("subscription_activation", productId, mapOf("is_trial" to isTrial, "price" to price, "currency" to currency))

    fun getLastImpression(type: CampaignType, campaignName: String, event: String): Impression? =
        storage.getImpression(type, campaignName, event)

    fun hasProcessedPurchase(productId: String) = storage.hasProcessedPurchase(productId)

    /**
     * Names the last campaign given for the type, which it returns.
     */
    private fun trackCampaignEvent(event: String, type: CampaignType, params: Map<String, Any?> = emptyMap()): Campaign? {
        // Set by campaign(). When none of this type was given it is null, and campaign_name and
        // campaign_event are then null and left out of the body.
        val campaign = lastCampaigns[type]
        // On a key clash the added keys win over the caller's params; campaign_type goes out as
        // the enum's serialized name, such as "interstitial".
        track(event, params + mapOf("campaign_type" to type, "campaign_name" to campaign?.name, "campaign_event" to campaign?.event))
        return campaign
    }

    private fun trackPurchase(event: String, productId: String, params: Map<String, Any?>) {
        // Overrides any product_id already in params.
        track(event, params + ("product_id" to productId))
        // The product is marked locally right after track() returns; the mark does not depend on
        // whether the post succeeds.
        storage.markPurchaseProcessed(productId)
    }

    private fun track(event: String, params: Map<String, Any?>? = null) {
        val url = environment?.url ?: return Logger.logError("No environment is set, so '$event' is not tracked.")
        // time is the client clock in epoch milliseconds when the event is built; sessions and
        // version_sessions are read from storage at that moment.
        val body = mapOf(
            "event" to event, "params" to params, "time" to System.currentTimeMillis(), "client_id" to clientId,
            "app_name" to appName, "level" to level, "max_level" to maxLevel, "mode" to mode,
            "subscription_state" to subscriptionStatus, "referrer_id" to referrerId,
            "sessions" to storage.globalSessionCounter, "version_sessions" to sessionCounter.versionSpecificCounter
        )
        // POSTs the body as JSON to <url>/events on an io thread and logs a failure with the event
        // name; the subscription is not kept.
        Completable.fromAction { http.post("$url/events", body) }
            .subscribeOn(Schedulers.io())
            .subscribe({}, { Logger.logError("Can't track '$event'.", it) })
    }

    // endregion Tracking

    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any?>?.asFeatures() = this as Map<String, Any>?
}
