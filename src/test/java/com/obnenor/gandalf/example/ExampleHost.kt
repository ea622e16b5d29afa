/*
 * Drives the library the way a game engine would: it configures and starts the manager, pumps the
 * main looper while the config loads, then asks for a campaign for each event name and prints what
 * the manager returns. Inputs come from system properties with local defaults, and the results are
 * printed rather than asserted.
 */
package com.obnenor.gandalf.example

import android.os.Looper
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.plugin.GandalfManager
import com.obnenor.gandalf.plugin.OnFeaturesUpdateCallback
import com.google.gson.Gson
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Example host: plays the game engine's part under Robolectric. It is not a test; run it with
 * `mvn test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false` while the stand-in server runs.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    @Test
    fun run() {
        val gson = Gson()
        val manager = GandalfManager.getInstance()
        // The server base URL is set before `init` and `setup`.
        manager.environment = Environment(System.getProperty("gandalf.url", "http://127.0.0.1:8080"))
        manager.init(
            RuntimeEnvironment.getApplication(),
            System.getProperty("gandalf.app", "example"),
            File(System.getProperty("gandalf.defaults", "example/default-config.json")).readText()
        )
        // The callback is registered before `setup`, so it is already in place when the config
        // arrives.
        manager.setOnFeaturesUpdateCallback(object : OnFeaturesUpdateCallback {
            override fun onUpdate() = println("features updated: ${manager.getAllFeatures()}")
        })
        println("default features: ${manager.getAllDefaultFeatures()}")
        manager.setup()
        // The config arrives on another thread; the callback runs on the main looper.
        repeat(50) {
            // This waits about 5 seconds in total (50 × 100 ms). Each pass idles the main looper
            // so that callbacks posted to it run.
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The level and the launch are set before campaigns are requested.
        manager.setGameLevel(3)
        manager.trackAppLaunch()
        val events = System.getProperty("gandalf.events", "level_start,level_end,shop_open,app_start,vip_open,game_over,settings_open")
        for (event in events.split(",")) {
            val campaign = manager.provideCampaignFor(event)
            if (campaign == null) {
                println("$event: no campaign")
                continue
            }
            // `campaign.type` indexes this list, so the order of the getters must match the type
            // numbering. For example, type 2 calls `getCurrentInAppCampaign`.
            val current = with(manager) {
                listOf(::getCurrentBannerCampaign, ::getCurrentInterstitialCampaign, ::getCurrentInAppCampaign,
                    ::getCurrentSubscriptionCampaign, ::getCurrentMultiSubscriptionCampaign,
                    ::getCurrentCrossPromoCampaign, ::getCurrentExternalCampaign)[campaign.type]()
            }
            println("$event: ${gson.toJson(current)}")
            // The impression is recorded under the same type that chose the getter.
            manager.trackImpression(campaign.type)
        }
        println("latest news: ${gson.toJson(manager.getLatestContent("news", "daily"))}")
        // The tag filter is passed as a JSON array in a string.
        println("news tagged event: ${manager.getContentList("news", "daily", "[\"event\"]")}")
        println("in-app products: ${manager.getInAppProducts()}")
        println("subscription products: ${manager.getSubscriptionProducts()}")
        println("limits: ${gson.toJson(manager.getLimits())}")
        println("client id: ${manager.getClientId()}")
        // Lets the tracked events reach the server before the host ends.
        Thread.sleep(1000)
    }
}
