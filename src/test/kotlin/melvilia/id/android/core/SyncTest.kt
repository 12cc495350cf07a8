/*
 * Checks Sync's freshness rule on a Robolectric application context: a key that was never stamped
 * needs a sync, a stamp just written by setSyncTime is fresh for any interval, and a stamp stored
 * under "syncTime_" plus the key turns stale once it is older than the interval, which is given in
 * seconds while stamps are in milliseconds.
 */
package melvilia.id.android.core

import android.app.Application
import android.content.Context

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun neededWhenNeverSynced() {
        assertTrue(Sync.isNeeded(context, "orders", 600))
    }

    @Test
    fun notNeededRightAfterSync() {
        Sync.setSyncTime(context, "orders")
        assertFalse(Sync.isNeeded(context, "orders", 600))
        assertFalse(Sync.isNeeded(context, "orders", 5))
    }

    @Test
    fun neededOnceTheIntervalInSecondsHasPassed() {
        Sync.setSyncTime(context, "banners")
        // Reads back the millisecond stamp so it can be moved into the past.
        val stamp = Preferences(context).getLong("syncTime_banners")
        // Synced 61 seconds ago: stale for 60 s, fresh for 10 min.
        Preferences(context)["syncTime_banners"] = stamp - 61_000L
        assertTrue(Sync.isNeeded(context, "banners", 60))
        assertFalse(Sync.isNeeded(context, "banners", 600))
        // Synced 59 seconds ago: fresh for 60 s.
        Preferences(context)["syncTime_banners"] = System.currentTimeMillis() - 59_000L
        assertFalse(Sync.isNeeded(context, "banners", 60))
    }
}
