/*
 * Callback given the store and key after each changed setting.
 */
package com.tikchat.westvpn.core.preference

import androidx.preference.PreferenceDataStore

interface OnPreferenceDataStoreChangeListener {
    fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String)
}
