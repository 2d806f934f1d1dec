/*
 * Binds VpnService with its bind action and, once the binder arrives, registers the caller's
 * callback with it so the service's state changes reach that callback. A second connect while a
 * connection is active is ignored. disconnect unregisters the callback, unbinds and clears the
 * fields so connect can run again. With listenForDeath set, the binder's death is also reported,
 * and unregister undoes the link.
 */
package com.tikchat.westvpn.core.aidl

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.tikchat.westvpn.core.bg.BaseService
import com.tikchat.westvpn.core.bg.VpnService

/**
 * Binds the core's service and hands each of its state changes to a callback.
 */
class ShadowsocksConnection(private val listenForDeath: Boolean = false) : ServiceConnection,
    IBinder.DeathRecipient {

    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected() {}
        fun onBinderDied() {}
    }

    private var connectionActive = false
    private var callback: Callback? = null
    private var binder: IBinder? = null
    private var service: IShadowsocksService? = null

    fun connect(context: Context, callback: Callback) {
        if (connectionActive) return
        connectionActive = true
        this.callback = callback
        val intent = Intent(context, VpnService::class.java).setAction(VpnService.ACTION_BIND)
        context.bindService(intent, this, Context.BIND_AUTO_CREATE)
    }

    fun disconnect(context: Context) {
        unregister()
        // unbindService throws IllegalArgumentException when this connection is not bound; that
        // case is ignored.
        if (connectionActive) try {
            context.unbindService(this)
        } catch (_: IllegalArgumentException) {
        }
        connectionActive = false
        callback = null
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
        this.binder = binder
        if (listenForDeath) binder.linkToDeath(this, 0)
        val service = binder as IShadowsocksService
        this.service = service
        // If disconnect ran before the binder arrived, there is no callback, so the service is
        // stored but nothing is registered or told.
        val callback = callback ?: return
        service.registerCallback(callback)
        callback.onServiceConnected(service)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        unregister()
        callback?.onServiceDisconnected()
    }

    override fun binderDied() {
        service = null
        callback?.onBinderDied()
    }

    private fun unregister() {
        callback?.let { service?.unregisterCallback(it) }
        if (listenForDeath) binder?.unlinkToDeath(this, 0)
        binder = null
        service = null
    }
}
