/*
 * A product id plus a loose context map that can be converted into a typed object.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.utils.extensions.parseJsonString
import com.google.gson.Gson

open class Product(val productId: String, val productContext: Map<String, Any>) {

    /**
     * Round-trips the context map through JSON with a fresh Gson, passing the string and the class
     * to parseJsonString.
     */
    fun <T> parsedContext(classOfT: Class<T>): T {
        val gson = Gson()
        return gson.parseJsonString(gson.toJson(productContext), classOfT)
    }

    companion object {
        internal fun createFrom(campaign: NestedCampaign) = Product(campaign.productId, campaign.productContext ?: emptyMap())
    }

}
