package com.tikchat.westvpn.core.database

/**
 * Keeps the profiles for the life of the process; the app makes them again at each start.
 */
object ProfileManager {
    private val profiles = mutableListOf<Profile>()

    @Synchronized
    fun createProfile(profile: Profile): Profile {
        profile.id = profiles.size + 1L
        profiles += profile
        return profile
    }

    @Synchronized
    fun getAllProfiles(): List<Profile>? = profiles.toList()

    @Synchronized
    fun getProfile(id: Long): Profile? = profiles.firstOrNull { it.id == id }
}
