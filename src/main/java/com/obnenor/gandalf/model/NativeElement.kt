/*
 * Gson model of a named element with an optional type and a list of params, each of which carries
 * only a name.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

class NativeElement {
    @SerializedName("name")
    var name: String = ""
    @SerializedName("type")
    var type: String? = null
    @SerializedName("params")
    var params: List<Param>? = null

    class Param {
        @SerializedName("name")
        var name: String = ""
    }
}
