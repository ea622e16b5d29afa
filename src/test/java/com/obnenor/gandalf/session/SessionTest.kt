/*
 * Checks that `SessionManager` starts a session on launch and again only after a background gap
 * longer than its interval. It also checks that `SessionCounter` counts only the sessions that
 * come after its own `start`, and counts each of them once.
 */
package com.obnenor.gandalf.session

import android.app.Activity
import android.content.res.Configuration
import com.obnenor.gandalf.core.GeneralStorage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aSessionStartsOnLaunchAndAfterABackgroundGapAboveTheInterval() {
        val manager = SessionManager(app)
        val starts = manager.observeSessionStart().test()
        val activeStates = manager.observeActiveStateChange().test()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        manager.start()
        assertEquals(1, starts.valueCount())
        // A rotation and a short background trip keep the first session. Only the pause and the
        // resume change the active state.
        activity.configurationChange(Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        activity.pause().stop().restart().resume()
        assertEquals(1, starts.valueCount())
        activeStates.assertValues(true, false, true)
        // An interval of 1 and a 5 ms sleep make the next background gap longer than the interval.
        manager.setInterval(1)
        activity.pause().stop()
        Thread.sleep(5)
        activity.restart().resume()
        assertEquals(2, starts.valueCount())
    }

    @Test
    fun theCounterCountsEachSessionOnceAndNoneBeforeItStarts() {
        val storage = GeneralStorage(app)
        val manager = SessionManager(app)
        val counter = SessionCounter(storage, manager)
        manager.start()
        // Starting the manager alone counts nothing; counting begins with `counter.start`.
        assertEquals(0, storage.globalSessionCounter)
        counter.start()
        // A second `start` does not count the same session again.
        counter.start()
        assertEquals(1, storage.globalSessionCounter)
        assertEquals(1, counter.versionSpecificCounter)
    }
}
