/*
 * Persists the library's state in the "gandalf" SharedPreferences file: a global session count, a
 * session count per app version, a client id, the last impression per campaign and a processed
 * flag per product. Writes go through apply(), which updates memory at once and saves to disk in
 * the background. Impressions are stored as Gson JSON.
 */
package com.obnenor.gandalf.core

import android.content.Context
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.Impression
import com.google.gson.Gson
import java.util.UUID

private const val GLOBAL_SESSIONS = "global_sessions"
private const val CLIENT_ID = "client_id"

class GeneralStorage(context: Context) {

    private val preferences = context.getSharedPreferences("gandalf", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Built from the installed versionName, so each app version reads its own counter.
     */
    private val versionSessionsKey =
        "sessions_" + context.packageManager.getPackageInfo(context.packageName, 0).versionName

    var globalSessionCounter: Int
        get() = preferences.getInt(GLOBAL_SESSIONS, 0)
        set(value) = preferences.edit().putInt(GLOBAL_SESSIONS, value).apply()

    /**
     * Kept apart for each app version, so it starts from zero after an update.
     */
    var sessionsPerVersion: Int
        get() = preferences.getInt(versionSessionsKey, 0)
        set(value) = preferences.edit().putInt(versionSessionsKey, value).apply()

    /**
     * Generated on first read and kept from then on.
     */
    val clientId: String
        get() = preferences.getString(CLIENT_ID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(CLIENT_ID, it).apply() }

    /**
     * Keeps one entry per type, campaign name and event; a later save replaces the earlier one.
     */
    fun saveImpression(type: CampaignType, impression: Impression) = preferences.edit()
        .putString(impressionKey(type, impression.campaignName, impression.event), gson.toJson(impression))
        .apply()

    /**
     * Null when nothing was saved under that key.
     */
    fun getImpression(type: CampaignType, campaignName: String, event: String): Impression? =
        preferences.getString(impressionKey(type, campaignName, event), null)?.let {
            gson.fromJson(it, Impression::class.java)
        }

    /**
     * The key is "purchase_" plus the product id, and nothing here clears the flag.
     */
    fun markPurchaseProcessed(productId: String) = preferences.edit().putBoolean("purchase_$productId", true).apply()

    fun hasProcessedPurchase(productId: String) = preferences.getBoolean("purchase_$productId", false)

    /**
     * Uses the enum's name, so BANNER, campaign "i" and event "e1" give "impression_BANNER_i_e1".
     */
    private fun impressionKey(type: CampaignType, campaignName: String, event: String) =
        "impression_${type}_${campaignName}_$event"
}
