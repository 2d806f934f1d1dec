/*
 * Runs a Tunnel for the profile that DataStore selects. It reports each state change, with the
 * profile's name and any error text, to the callbacks registered through the binder it returns for
 * the bind action. Commands queue on one worker thread. A plain start does nothing while a tunnel
 * exists. A reload rebuilds the tunnel only when one is running. A stop closes the tunnel and ends
 * the service. Callbacks run on the main thread through the handler, while state is written on the
 * worker.
 */
package com.tikchat.westvpn.core.bg

import android.app.Notification
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.tikchat.westvpn.core.Core
import com.tikchat.westvpn.core.aidl.IShadowsocksService
import com.tikchat.westvpn.core.aidl.ShadowsocksConnection
import com.tikchat.westvpn.core.bg.BaseService.State
import com.tikchat.westvpn.core.database.Profile
import java.util.concurrent.Executors

/**
 * The core's service: runs the tunnel through the current profile, in the foreground while it
 * runs, and tells every bound callback of each state change with the profile's name. Routing the
 * whole device through a TUN interface is left to the device.
 */
class VpnService : android.net.VpnService() {
    companion object {
        const val ACTION_BIND = "com.tikchat.westvpn.core.SERVICE"
        const val ACTION_RELOAD = "com.tikchat.westvpn.core.RELOAD"
        const val ACTION_STOP = "com.tikchat.westvpn.core.CLOSE"
        private const val NOTIFICATION_ID = 1
    }

    @Volatile
    private var state = State.Idle
    private var profile: Profile? = null

    /** Set on the worker, closed on the main thread too when the service is destroyed. */
    @Volatile
    private var tunnel: Tunnel? = null
    private val callbacks = linkedSetOf<ShadowsocksConnection.Callback>()
    private val handler = Handler(Looper.getMainLooper())

    /** Starts, stops and reloads run one at a time, off the main thread. */
    private val worker = Executors.newSingleThreadExecutor()

    private val binder = object : Binder(), IShadowsocksService {
        override val state get() = this@VpnService.state.ordinal

        override fun registerCallback(callback: ShadowsocksConnection.Callback) {
            callbacks += callback
        }

        override fun unregisterCallback(callback: ShadowsocksConnection.Callback) {
            callbacks -= callback
        }
    }

    override fun onBind(intent: Intent): IBinder? =
        if (intent.action == ACTION_BIND) binder else super.onBind(intent)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        worker.execute {
            when (intent?.action) {
                ACTION_STOP -> stop()
                ACTION_RELOAD -> if (tunnel != null) {
                    closeTunnel()
                    start()
                }
                else -> if (tunnel == null) start()
            }
        }
        // START_NOT_STICKY: the system does not restart the service by itself with a null intent
        // after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // shutdownNow drops the queued commands before the tunnel is closed here on the main
        // thread.
        worker.shutdownNow()
        closeTunnel()
        super.onDestroy()
    }

    private fun start() {
        val profile = Core.currentProfile
        this.profile = profile
        changeState(State.Connecting)
        // Going to the foreground before the tunnel is built keeps the startForegroundService
        // promise even when the build fails.
        startForeground(NOTIFICATION_ID, notification(profile))
        try {
            if (profile == null) throw IllegalStateException("no profile")
            tunnel = Tunnel(profile) { protect(it) }
            changeState(State.Connected)
        } catch (e: Exception) {
            Log.w("VpnService", "start failed", e)
            // Any failure, a missing profile included, reaches here while the state is Connecting.
            // So stop reports Stopping, then Stopped with this text.
            stop(e.toString())
        }
    }

    private fun stop(msg: String? = null) {
        // From Idle or Stopped no state is reported, but the service still leaves the foreground
        // and stops itself.
        if (state != State.Idle && state != State.Stopped) {
            changeState(State.Stopping)
            closeTunnel()
            changeState(State.Stopped, msg)
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun closeTunnel() {
        tunnel?.close()
        tunnel = null
    }

    private fun changeState(state: State, msg: String? = null) {
        this.state = state
        val name = profile?.name
        // state and name are captured now, so a later change can't alter this post. The set is
        // copied so callbacks may unregister during delivery.
        handler.post { callbacks.toList().forEach { it.stateChanged(state, name, msg) } }
    }

    private fun notification(profile: Profile?): Notification =
        NotificationCompat.Builder(this, Core.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(profile?.name ?: getText(applicationInfo.labelRes))
            .setContentIntent(Core.configureIntent)
            .setOngoing(true)
            .build()
}
