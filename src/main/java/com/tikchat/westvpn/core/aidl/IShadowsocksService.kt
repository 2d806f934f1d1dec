package com.tikchat.westvpn.core.aidl

/**
 * What the core's service offers to a bound client; it runs in the app's process, so its binder
 * implements this directly.
 */
interface IShadowsocksService {
    /** The ordinal of the service's BaseService.State. */
    val state: Int

    fun registerCallback(callback: ShadowsocksConnection.Callback)

    fun unregisterCallback(callback: ShadowsocksConnection.Callback)
}
