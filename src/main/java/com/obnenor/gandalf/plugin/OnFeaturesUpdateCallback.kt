package com.obnenor.gandalf.plugin

/**
 * Implemented by the engine; called on the main thread when features change.
 */
interface OnFeaturesUpdateCallback {
    fun onUpdate()
}
