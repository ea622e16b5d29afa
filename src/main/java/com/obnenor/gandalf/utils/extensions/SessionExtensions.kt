/*
 * Runs a plain callback on every session start; the returned subscription is discarded.
 */
package com.obnenor.gandalf.utils.extensions

import com.obnenor.gandalf.session.SessionManager

fun SessionManager.observeSessionStart(action: () -> Unit) {
    observeSessionStart().subscribe { action() }
}
