/*
 * Keeps long settings in an in-memory map, not on disk. It notifies each registered listener after
 * every putLong, even one that leaves the value unchanged. profileId reads 0 until it is set.
 */
package com.tikchat.westvpn.core.preference

import androidx.preference.PreferenceDataStore

/**
 * The core's settings, kept for the life of the process; each change is told to the registered
 * listeners.
 */
object DataStore : PreferenceDataStore() {
    const val KEY_PROFILE_ID = "profileId"

    private val longs = mutableMapOf<String, Long>()
    private val listeners = linkedSetOf<OnPreferenceDataStoreChangeListener>()

    var profileId: Long
        get() = getLong(KEY_PROFILE_ID, 0)
        set(value) = putLong(KEY_PROFILE_ID, value)

    override fun getLong(key: String, defValue: Long) = longs[key] ?: defValue

    override fun putLong(key: String, value: Long) {
        longs[key] = value
        // The listeners are copied first so that one may unregister itself while being notified.
        listeners.toList().forEach { it.onPreferenceDataStoreChanged(this, key) }
    }

    fun registerChangeListener(listener: OnPreferenceDataStoreChangeListener) {
        listeners += listener
    }

    fun unregisterChangeListener(listener: OnPreferenceDataStoreChangeListener) {
        listeners -= listener
    }
}
