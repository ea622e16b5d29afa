/*
 * Sent by name, such as "ACTIVE", as every event's subscription_state.
 */
package com.obnenor.gandalf.model.config

enum class SubscriptionState {
    UNKNOWN, ACTIVE, INACTIVE
}
