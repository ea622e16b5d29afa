/*
 * Robolectric tests that drive GandalfManager against a TestServer, which serves REMOTE as the
 * config and records each fetch and each posted event body. Before each test the io scheduler is
 * swapped for the trampoline scheduler, so every fetch and post runs inline and its effect can be
 * asserted on the next line. Most tests build a manager with manager(), which points it at the
 * server, or with started(), which also runs setup(). State kept in SharedPreferences, such as
 * session counts, the client id and purchase marks, carries over between managers within a test.
 */
package com.obnenor.gandalf

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import com.obnenor.gandalf.model.InAppCampaign
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.plugin.GandalfManager
import com.obnenor.gandalf.plugin.OnFeaturesUpdateCallback
import com.obnenor.gandalf.utils.Logger
import com.google.gson.JsonParser
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Features a=1 and b="d", one inapp product p1, and no campaigns, content or limits.
 */
private const val DEFAULTS = """{"app_features":{"a":1,"b":"d"},"product_ids":[{"product_id":"p1","type":"inapp"}]}"""
/**
 * One campaign per type, with events e0 to e6 in GDFCampaignType order, so the event's digit
 * equals the type number. Group "g" holds three "k" items dated 2, 3 and 1, and key "d" exists
 * only in default_content.
 */
private const val REMOTE = """{"app_features":{"a":2},"limits":{"impressions_per_session":4,"impression_interval":60},
  "default_content":[{"group":"g","key":"d","date":1,"data":{"t":"default"}}],
  "product_ids":[{"product_id":"p2","type":"inapp"},{"product_id":"s1","type":"subscription"}],
  "campaigns":[{"name":"b","type":"banner","event":"e0"},{"name":"i","type":"interstitial","event":"e1"},
    {"name":"ia","type":"inapp","event":"e2","product_id":"p2","product_context":{"n":1}},
    {"name":"s","type":"subscription","event":"e3","product_id":"s1"},
    {"name":"m","type":"multi_subscription","event":"e4","campaigns":[{"product_id":"s1"},{"product_id":"s2"}]},
    {"name":"c","type":"cross_promo","event":"e5","destination":{"type":"application","value":"com.x"}},
    {"name":"x","type":"external","event":"e6","destination":{"type":"link","value":"https://x.test/"}}],
  "content":{"g":{"items":[{"key":"k","date":2,"tags":["x","y"]},{"key":"k","date":3,"tags":["x"]},
    {"key":"k","date":1,"tags":["y"]}]}}}"""

@RunWith(RobolectricTestRunner::class)
class GandalfManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own server.
     */
    private val server = TestServer(REMOTE)

    /**
     * Trampoline runs the subscribeOn(Schedulers.io()) work on the calling thread.
     */
    @Before
    fun runNetworkWorkInPlace() = RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }

    @After
    fun tearDown() {
        // Undoes the scheduler swap and restores the global Logger flag, which one test turns off.
        RxJavaPlugins.reset()
        Logger.isEnabled = true
        server.stop()
    }

    private fun manager(clientId: String? = null) = GandalfManager().apply {
        // Set before init, since settings given before init must reach the client.
        environment = Environment(server.url)
        init(app, "game", DEFAULTS, clientId)
    }

    /**
     * setup() is expected to fetch the config once.
     */
    private fun started() = manager().apply { setup() }

    private fun param(index: Int, name: String) = server.events[index]["params"].asJsonObject[name].asString

    @Test
    fun settingsSetBeforeAndAfterInitReachTheClient() {
        // getInstance() is the shared singleton, unlike the GandalfManager() instances the other
        // tests build.
        val manager = GandalfManager.getInstance()
        manager.environment = Environment(server.url)
        manager.subscriptionStatus = SubscriptionState.ACTIVE
        manager.referrerId = "r1"
        manager.isLoggingEnabled = false
        assertFalse(manager.isInitialized())
        manager.init(app, "game", DEFAULTS)
        assertTrue(GandalfManager.getInstance().isInitialized())
        // isLoggingEnabled, set before init, has reached the global Logger.
        assertFalse(Logger.isEnabled)
        manager.trackAppLaunch()
        // Changed after init, the referrer applies to the next event: r1, then r2.
        manager.referrerId = "r2"
        manager.trackAppLaunch()
        assertEquals("ACTIVE", server.events[0]["subscription_state"].asString)
        assertEquals(listOf("r1", "r2"), server.events.map { it["referrer_id"].asString })
    }

    @Test
    fun setupFetchesTheConfigAndSoDoEachNewSessionAndUpdate() {
        val manager = started()
        assertEquals(1, server.fetches)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        activity.pause().stop()
        // Waits before restarting, so that the restart counts as a new session start and fetches
        // again.
        Thread.sleep(2100)
        activity.restart().resume()
        assertEquals(2, server.fetches)
        manager.update()
        // A direct update() fetches a third time.
        assertEquals(3, server.fetches)
    }

    @Test
    fun featuresComeFromTheServerOverTheDefaultsAndTheCallbackRunsOnTheMainThread() {
        var updates = 0
        val manager = manager()
        manager.setOnFeaturesUpdateCallback(object : OnFeaturesUpdateCallback {
            override fun onUpdate() {
                updates++
            }
        })
        manager.setup()
        // The callback has not run yet because it is posted to the main looper.
        assertEquals(0, updates)
        // Runs pending main-looper tasks, which include the callback.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(updates > 0)
        // The remote features replace the defaults whole, so b is gone; Gson reads JSON numbers in
        // a map as Double, hence 2.0.
        assertEquals("""{"a":2.0}""", manager.getAllFeatures())
        assertEquals("""{"a":1.0,"b":"d"}""", manager.getAllDefaultFeatures())
        val client = Gandalf(app, "game", DEFAULTS, null)
        // Without an environment the client keeps its defaults; getLong turns 1.0 into 1.
        assertEquals(1L, client.features.getLong("a"))
        client.environment = Environment(server.url)
        client.update()
        assertEquals(2L, client.features.getLong("a"))
    }

    @Test
    fun everyEventCarriesTheGameContextAndSessionCounts() {
        started().apply {
            setGameLevel(3)
            setGameMaxLevel(9)
            setGameMode("hard")
            trackAppLaunch()
        }
        // A second manager shares the storage, so sessions reaches 2.
        started().trackAppLaunch()
        val (first, second) = server.events
        // In the first event, level is 3, max level is 9, and there is one session both globally
        // and for this version.
        assertEquals(listOf(3, 9, 1, 1), listOf("level", "max_level", "sessions", "version_sessions").map { first[it].asInt })
        assertEquals("hard", first["mode"].asString)
        assertEquals(2, second["sessions"].asInt)
        // The game context is not stored, so the new manager sends no level key.
        assertNull(second["level"])
    }

    @Test
    fun contentIsPickedByDateAndTagsWithDefaultContentAsFallback() {
        val manager = started()
        assertEquals(3L, manager.getLatestContent("g", "k")!!.date)
        assertEquals(1L, manager.getEarliestContent("g", "k")!!.date)
        // getContentList takes tags as a JSON string and returns a JSON array; this lambda pulls
        // out the dates in order.
        val dates = { tags: String? -> JsonParser.parseString(manager.getContentList("g", "k", tags)).asJsonArray.map { it.asJsonObject["date"].asLong } }
        // Only the items tagged x are kept: dates 2 and 3, in config order.
        assertEquals(listOf(2L, 3L), dates("[\"x\"]"))
        // An unparsable tags string is expected to filter nothing, so all three items return in
        // config order.
        assertEquals(listOf(2L, 3L, 1L), dates("oops"))
        // Group g has no item with key "d", so the default_content item is used; its data comes
        // back as a JSON string.
        assertEquals("""{"t":"default"}""", manager.getLatestContent("g", "d")!!.data)
        assertNull(manager.getEarliestContent("g", "none"))
    }

    @Test
    fun eachCampaignKindReachesItsOwnGetterOnly() {
        val manager = started()
        val getters = with(manager) {
            // The getters are listed in type order 0 to 6, matching events e0 to e6.
            listOf(::getCurrentBannerCampaign, ::getCurrentInterstitialCampaign, ::getCurrentInAppCampaign,
                ::getCurrentSubscriptionCampaign, ::getCurrentMultiSubscriptionCampaign, ::getCurrentCrossPromoCampaign,
                ::getCurrentExternalCampaign)
        }
        for (type in 0..6) {
            assertEquals(type, manager.provideCampaignFor("e$type")!!.type)
            // Each provided campaign stays current for its type: at type 2 the getters give 0, 1
            // and 2, then four nulls.
            assertEquals(List(7) { if (it <= type) it else null }, getters.map { it()?.type })
        }
        assertNull(manager.provideCampaignFor("none"))
        // product_context comes back as JSON, with 1 read as 1.0.
        assertEquals("""{"n":1.0}""", manager.getCurrentInAppCampaign()!!.productContext)
        assertTrue(manager.getCurrentMultiSubscriptionCampaign()!!.products.contains("\"s2\""))
        assertEquals("https://x.test/", manager.getCurrentExternalCampaign()!!.destination!!.getValue())
    }

    /**
     * Target class for parsedContext; its n matches the key in product_context.
     */
    class Context(val n: Int)

    @Test
    fun productsComeFromTheConfig() {
        val manager = started()
        /**
         * Only the remote config's inapp product p2 is listed; the default p1 is not merged in.
         */
        assertEquals("""[{"productId":"p2"}]""", manager.getInAppProducts())
        assertEquals("""["s1"]""", manager.getSubscriptionProducts())
        /**
         * REMOTE is given as the defaults, so the campaigns are there without a fetch.
         */
        val client = Gandalf(app, "game", REMOTE, null)
        assertEquals(1, (client.campaign("e2") as InAppCampaign).product.parsedContext(Context::class.java).n)
    }

    @Test
    fun promoDestinationOpensTheMarketPageOrItsFallbackOrTheLink() {
        val manager = started()
        // No cross-promo campaign has been provided yet, so nothing starts.
        manager.openCampaignDestination(app, 5)
        assertNull(shadowOf(app).nextStartedActivity)
        manager.provideCampaignFor("e5")
        manager.provideCampaignFor("e6")
        manager.openCampaignDestination(app, 5)
        // A cross-promo destination of type application opens a market URI for package com.x.
        assertEquals("market://details?id=com.x", shadowOf(app).nextStartedActivity.dataString)
        manager.openCampaignDestination(app, 6)
        assertEquals("https://x.test/", shadowOf(app).nextStartedActivity.dataString)
        val page = "https://play.google.com/store/apps/details?id=com.x"
        // Registers an activity that resolves the store web page, while no activity resolves the
        // market URI.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        // With this on, starting an intent that no activity resolves throws, and the manager then
        // falls back to the web page.
        shadowOf(app).checkActivities(true)
        manager.openCampaignDestination(app, 5)
        assertEquals(page, shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun orientationIsReadFromTheApplication() {
        val manager = manager()
        assertTrue(manager.isPortraitOrientation())
        RuntimeEnvironment.setQualifiers("land")
        // The orientation is read at call time, so the switch to land shows at once.
        assertFalse(manager.isPortraitOrientation())
    }

    @Test
    fun trackCallsSendEventsNamingTheLastCampaignOfTheirType() {
        val manager = started()
        manager.provideCampaignFor("e0")
        // params are given as a JSON string.
        manager.trackCustomEvent("custom", """{"k": "v"}""")
        manager.trackClick(0)
        manager.trackImpression(0)
        // An unparsable info string still sends the impression.
        manager.trackImpressionWithInfo(0, "oops")
        manager.trackImpressionFail(0, "no fill")
        // No interstitial was provided, so this event names no campaign.
        manager.trackPurchaseClick(1, "p2")
        assertEquals(listOf("custom", "click", "impression", "impression", "impression_fail", "purchase_click"),
            server.events.map { it["event"].asString })
        assertEquals("v", param(0, "k"))
        // Events 1 to 4 all name banner campaign b, provided through e0.
        assertEquals(listOf("b", "b", "b", "b"), (1..4).map { param(it, "campaign_name") })
        assertEquals("interstitial", param(5, "campaign_type"))
        assertNull(server.events[5]["params"].asJsonObject["campaign_name"])
    }

    @Test
    fun purchasesAreTrackedAndMarkedProcessed() {
        val manager = started()
        manager.trackInApp("p2", "1.99", "USD")
        manager.trackExternalInApp("p3", "2.99", "EUR")
        manager.trackSubscriptionActivation(true, "s1", "4.99", "USD")
        assertEquals(listOf("inapp", "external_inapp", "subscription_activation"), server.events.map { it["event"].asString })
        // is_trial goes out as a JSON boolean, which asString reads as "true".
        assertEquals("true", param(2, "is_trial"))
        // Every tracked product is marked processed; p4 never was.
        assertEquals(listOf(true, true, true, false), listOf("p2", "p3", "s1", "p4").map { manager.hasProcessedPurchase(it) })
    }

    @Test
    fun clientIdIsTheGivenOneElseOneGeneratedAndKept() {
        assertEquals("given", manager("given").getClientId())
        val generated = manager().getClientId()
        // The generated id is kept in storage, so a new manager gets the same one.
        assertEquals(generated, manager().getClientId())
        assertTrue(generated.isNotEmpty() && generated != "given")
    }

    @Test
    fun lastImpressionIsKeptPerCampaign() {
        val manager = started()
        manager.provideCampaignFor("e1")
        manager.trackImpressionWithInfo(1, """{"slot": 2}""")
        // The stored info comes back through Gson, so 2 reads as 2.0.
        assertEquals(2.0, manager.getLastImpression(1, "i", "e1")!!.info!!["slot"])
        // The key includes the type, so type 0 finds nothing for campaign i and event e1.
        assertNull(manager.getLastImpression(0, "i", "e1"))
    }

    @Test
    fun limitsComeFromTheConfig() {
        val limits = started().getLimits()
        assertEquals(4, limits.impressionsPerSession)
        assertEquals(60L, limits.impressionInterval)
    }

    @Test
    fun aFailedOrImpossibleFetchKeepsTheDefaults() {
        // With no config to serve, the fetch is expected to fail.
        server.config = null
        val manager = started()
        assertEquals(1, server.fetches)
        // There are no fetched features, so this is empty; products fall back to p1 from DEFAULTS,
        // which has no campaigns.
        assertEquals("{}", manager.getAllFeatures())
        assertEquals("""[{"productId":"p1"}]""", manager.getInAppProducts())
        assertNull(manager.provideCampaignFor("e0"))
        // This new manager has no environment, so setup() and trackAppLaunch() send nothing.
        GandalfManager().apply {
            init(app, "game", DEFAULTS)
            setup()
            trackAppLaunch()
        }
        assertEquals(1, server.fetches)
        assertTrue(server.events.isEmpty())
    }

    @Test
    fun beforeInitProductsAreEmptyOrientationIsFalseAndTheRestThrows() {
        val manager = GandalfManager()
        // Before init, the product list is an empty JSON array and the orientation reads false.
        assertEquals("[]", manager.getInAppProducts())
        assertFalse(manager.isPortraitOrientation())
        assertTrue(runCatching { manager.getClientId() }.exceptionOrNull() is IllegalStateException)
    }
}
