package melvilia.id.android.core

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings and session data, all in one SharedPreferences file. Reading a key that was
 * never written gives "", false or 0. Writes are applied at once for every instance, and reach
 * the disk in the background.
 */
class Preferences(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun getString(key: String): String {
        return preferences.getString(key, "") ?: ""
    }

    fun getBoolean(key: String): Boolean {
        return preferences.getBoolean(key, false)
    }

    fun getInt(key: String): Int {
        return preferences.getInt(key, 0)
    }

    fun getLong(key: String): Long {
        return preferences.getLong(key, 0L)
    }

    fun contains(key: String): Boolean {
        return preferences.contains(key)
    }

    /** Removes every key, sync times included. */
    fun clear() {
        preferences.edit().clear().apply()
    }

    operator fun set(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    operator fun set(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    operator fun set(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    operator fun set(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }

    companion object {
        private const val FILE_NAME = "melvilia"
    }
}
