/*
 * Detects app sessions and foreground/background changes from activity lifecycle callbacks.
 * onActivityStarted and onActivityStopped track the started activities and emit active or inactive
 * state. onActivityResumed measures time spent in the background and emits a session start on
 * launch or after a long enough absence. start() forces the launch session and active state if no
 * resume has happened yet. isAppLaunch is shared by these paths, so whichever runs first consumes
 * the launch event.
 */
package com.obnenor.gandalf.session

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.obnenor.gandalf.utils.ActivityLifecycleCallbacksAdapter
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

private const val DEFAULT_SESSION_INTERVAL: Long = 2000L

class SessionManager(app: Application) : ActivityLifecycleCallbacksAdapter {

    private var shiftToBackgroundTime: Long = 0L
    private val startSessionSubject: PublishSubject<Unit> = PublishSubject.create()
    private val activeStateSubject: PublishSubject<Boolean> = PublishSubject.create()
    private val startedActivities = ArrayList<String>()
    private var isChangingConfiguration = false
    private var interval: Long = DEFAULT_SESSION_INTERVAL

    private var isAppLaunch = true

    init {
        app.registerActivityLifecycleCallbacks(this)
    }

    fun observeActiveStateChange(): Observable<Boolean> = activeStateSubject

    fun observeSessionStart(): Observable<Unit> = startSessionSubject
    
    override fun onActivityResumed(activity: Activity) {
        // A zero background time means none was recorded since the last resume, so the gap counts
        // as zero.
        val shiftTime = if (shiftToBackgroundTime == 0L) {
            0L
        } else {
            System.currentTimeMillis() - shiftToBackgroundTime
        }

        // With the default interval, a stop at 10000 ms and a resume at 13000 ms gives 3000 >
        // 2000, so a new session starts.
        if (isAppLaunch || shiftTime > interval) {
            startSessionSubject.onNext(Unit)
        }

        isAppLaunch = false
        shiftToBackgroundTime = 0L
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities.add(activity.javaClass.name)
        isChangingConfiguration = false
        if (isAppLaunch || shiftToBackgroundTime > 0L) {
            activeStateSubject.onNext(true)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // Entries are class names and remove drops one occurrence, so two instances of one class
        // are counted separately.
        startedActivities.remove(activity.javaClass.name)
        if (startedActivities.size == 0) {
            // Rotation and similar recreation stop the last activity without leaving the app, so
            // no background time or inactive state is recorded.
            isChangingConfiguration = activity.isChangingConfigurations
            if (!isChangingConfiguration) {
                shiftToBackgroundTime = System.currentTimeMillis()
                activeStateSubject.onNext(false)
            }
        }
    }

    fun setInterval(millis: Long) {
        interval = millis
    }

    fun start() {
        if (isAppLaunch) {
            startSessionSubject.onNext(Unit)
            activeStateSubject.onNext(true)
            isAppLaunch = false
        }
    }
}
