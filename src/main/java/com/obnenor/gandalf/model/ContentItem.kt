package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

class ContentGroup {
    @SerializedName("items")
    var items: List<ContentItem>? = null
}

open class ContentItem {
    @SerializedName("key")
    var key: String = ""
    /** Milliseconds since the epoch. */
    @SerializedName("date")
    var date: Long = 0L
    @SerializedName("tags")
    var tags: List<String>? = null
    @SerializedName("data")
    var data: Map<String, Any>? = null
}

/**
 * A content item of default_content, which names its group itself.
 */
class DefaultContentItem : ContentItem() {
    @SerializedName("group")
    var group: String = ""
}
