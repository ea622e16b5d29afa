/*
 * Keeps only the product id of a DefaultProduct for the engine.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.DefaultProduct

class GDFInAppProduct(val productId: String) {
    companion object {
        fun from(product: DefaultProduct) = GDFInAppProduct(product.productId)
    }
}
