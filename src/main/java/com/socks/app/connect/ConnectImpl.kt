/*
 * A singleton implementation of ConnectInterface. Each callback only writes its event name and
 * arguments to the debug log under the svclog tag; nothing else is done with the values.
 */
package com.socks.app.connect

import android.util.Log

object ConnectImpl : ConnectInterface {

    private const val TAG = "svclog"

    override fun onClickStart() {
        printLog("ConnectImpl: onClickStart")
    }

    override fun onClickStop(time: Long, ip: String) {
        printLog("ConnectImpl: onClickStop time : $time , ip : $ip")
    }

    override fun connectSuccess(type: Int) {
        printLog("ConnectImpl: connectSuccess type : $type")
    }

    override fun connectFail(type: Int) {
        printLog("ConnectImpl: connectFail type : $type")
    }

    override fun connectStop(type: Int) {
        printLog("ConnectImpl: connectStop type : $type")
    }

    private fun printLog(log: String) {
        Log.d(TAG, log)
    }
}
