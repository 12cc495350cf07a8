package melvilia.id.android.core

import android.content.Context

/**
 * Remembers when each kind of data was last fetched, so screens refetch only when it is stale.
 * The times live in Preferences, so logging out (Session.clear) makes every kind stale again.
 */
object Sync {
    private const val KEY_PREFIX = "syncTime_"

    /**
     * True when key was never stamped, or at least interval seconds have passed since
     * setSyncTime(key).
     */
    fun isNeeded(context: Context, key: String, interval: Int): Boolean {
        val preferences = Preferences(context)
        if (!preferences.contains(KEY_PREFIX + key)) {
            return true
        }
        val elapsed = System.currentTimeMillis() - preferences.getLong(KEY_PREFIX + key)
        return elapsed >= interval * 1000L
    }

    fun setSyncTime(context: Context, key: String) {
        Preferences(context).set(KEY_PREFIX + key, System.currentTimeMillis())
    }
}
