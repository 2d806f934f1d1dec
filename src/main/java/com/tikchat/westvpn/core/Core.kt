/*
 * Holds the process-wide application, the notification's tap intent and the WorkManager
 * configuration, and turns profile switches and service requests into intents for VpnService. init
 * must run first: app and configureIntent are lateinit, and every later call reads app. The
 * current profile is looked up on each read from the id in DataStore. So switchProfile changes it
 * without touching the service, and a running tunnel picks it up only on reloadService.
 */
package com.tikchat.westvpn.core

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.work.Configuration
import com.tikchat.westvpn.core.bg.VpnService
import com.tikchat.westvpn.core.database.Profile
import com.tikchat.westvpn.core.database.ProfileManager
import com.tikchat.westvpn.core.preference.DataStore
import kotlin.reflect.KClass

object Core {
    const val CHANNEL_ID = "service-vpn"

    lateinit var app: Application
        private set

    /**
     * Opens the activity given to init; the service notification's tap.
     */
    lateinit var configureIntent: PendingIntent
        private set

    private val workConfiguration by lazy { Configuration.Builder().build() }

    val currentProfile: Profile? get() = ProfileManager.getProfile(DataStore.profileId)

    fun init(app: Application, configureClass: KClass<out Any>) {
        this.app = app
        configureIntent = PendingIntent.getActivity(
            app, 0, Intent(app, configureClass.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            PendingIntent.FLAG_IMMUTABLE
        )
        updateNotificationChannels()
    }

    fun updateNotificationChannels() {
        app.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, app.getText(R.string.service_channel), NotificationManager.IMPORTANCE_LOW)
        )
    }

    fun getWorkManagerConfiguration(): Configuration = workConfiguration

    fun switchProfile(id: Long) {
        DataStore.profileId = id
    }

    /**
     * startForegroundService obliges the service to call startForeground soon after.
     * VpnService.start does so before it builds the tunnel.
     */
    fun startService() {
        app.startForegroundService(Intent(app, VpnService::class.java))
    }

    fun reloadService() {
        app.startService(Intent(app, VpnService::class.java).setAction(VpnService.ACTION_RELOAD))
    }

    fun stopService() {
        app.startService(Intent(app, VpnService::class.java).setAction(VpnService.ACTION_STOP))
    }
}
