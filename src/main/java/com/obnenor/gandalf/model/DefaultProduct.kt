/*
 * One entry of the config's product list, which Gandalf filters by type.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

class DefaultProduct {
    @SerializedName("product_id")
    var productId: String = ""
    /** "inapp" or "subscription". */
    @SerializedName("type")
    var type: String = ""
}
