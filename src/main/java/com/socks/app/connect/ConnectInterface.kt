/*
 * Callbacks for start and stop clicks and for connection success, failure and stop.
 */
package com.socks.app.connect

interface ConnectInterface {

    fun onClickStart()

    fun onClickStop(time: Long, ip: String)

    fun connectSuccess(type: Int)

    fun connectFail(type: Int)

    fun connectStop(type: Int)

}
