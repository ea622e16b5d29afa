/*
 * Counts sessions in persistent storage, but only once start() has been called. The combined
 * stream emits only after both sources have emitted at least once, so session-start events are
 * ignored until then, and each later session start adds one to both the global and the per-version
 * counter.
 */
package com.obnenor.gandalf.session

import com.obnenor.gandalf.core.GeneralStorage
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.PublishSubject

class SessionCounter(private val storage: GeneralStorage,
                     private val sessionManager: SessionManager) {

    private var isStarted: Boolean = false
    private var startSubject: PublishSubject<Boolean> = PublishSubject.create()

    init {
        init()
    }

    val versionSpecificCounter: Int
        get() = storage.sessionsPerVersion

    fun start() {
        if (this.isStarted) {
            return
        }
        this.isStarted = true
        this.startSubject.onNext(true)
    }

    private fun init() {
        // combineLatest keeps the latest session event, so if a session began before start(),
        // calling start() still counts that session once; after that, each new session start pairs
        // with the latched true.
        Observable.combineLatest(
                sessionManager.observeSessionStart(),
                startSubject,
                BiFunction { t1: Unit, t2: Boolean -> t1 to t2 })
                .subscribe { increaseSession() }
    }

    private fun increaseSession() {
        if (isStarted.not()) return
        storage.globalSessionCounter = storage.globalSessionCounter.inc()
        storage.sessionsPerVersion = storage.sessionsPerVersion.inc()
    }
}
