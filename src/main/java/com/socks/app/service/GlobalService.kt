/*
 * A sticky service that follows the VPN background service through a ShadowsocksConnection and
 * relays its state to one client over Messenger. A client binds, then sends CONNECT_INIT with
 * replyTo set. From then on, state changes reach that client as STATE_CHANGE messages. While
 * connected, a Timer also sends TIMER_UPDATE every second with the connecting flag and the start
 * time. States that carry a profile name also go to the static stateListener. A change to the
 * serviceMode preference or a dead binder disconnects and reconnects the connection.
 */
package com.socks.app.service

import android.app.Service
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import androidx.preference.PreferenceDataStore
import com.tikchat.westvpn.core.aidl.IShadowsocksService
import com.tikchat.westvpn.core.aidl.ShadowsocksConnection
import com.tikchat.westvpn.core.bg.BaseService
import com.tikchat.westvpn.core.preference.DataStore
import com.tikchat.westvpn.core.preference.OnPreferenceDataStoreChangeListener
import java.util.Timer
import java.util.TimerTask

class GlobalService : Service(), ShadowsocksConnection.Callback, OnPreferenceDataStoreChangeListener {

    companion object {
        private const val TAG = "svclog"

        /**
         * CONNECT_INIT arrives from clients, while TIMER_UPDATE and STATE_CHANGE go to them.
         * TIMER_CANCEL and TIMER_START are only actions for changeTimer.
         */
        const val CONNECT_INIT = 10
        const val TIMER_CANCEL = 0
        const val TIMER_START = 1

        const val TIMER_UPDATE = 11
        const val STATE_CHANGE = 12

        /**
         * Bundle keys for the data carried in TIMER_UPDATE and STATE_CHANGE messages.
         */
        const val TAG_IS_CONNECTING = "tag_is_connecting"
        const val TAG_START_TIME = "tag_start_time"

        const val TAG_STATE_NAME = "tag_state_name"
        const val TAG_PROFILE_NAME = "tag_profile_name"


        //外部监听,通过这个将vpn的状态传出去
        var stateListener: ((BaseService.State) -> Unit)? = null
    }

    private var messenger = Messenger(ServiceHandler(this))
    /**
     * Only the latest client to send CONNECT_INIT is kept. While it is null, outgoing messages are
     * silently dropped.
     */
    private var mClient: Messenger? = null

    private var isConnecting: Boolean = false
    private var timer: Timer? = null
    /**
     * Holds the wall-clock time when the timer started, or 0 while no timer runs.
     */
    private var startTimeMillis: Long = 0L

    private var state: BaseService.State = BaseService.State.Idle

    private val connection = ShadowsocksConnection(true)

    private var type = -1

    override fun onCreate() {
        super.onCreate()
        connection.connect(this, this)
        DataStore.registerChangeListener(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        printLog("GlobalService onStartCommand flags : $flags , startId : $startId")
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    /**
     * Handler() takes the looper of the thread that creates the service, the main thread. Any
     * message other than CONNECT_INIT falls through to default handling.
     */
    class ServiceHandler(private val service: GlobalService) : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                CONNECT_INIT -> {
                    service.initConnectAction(msg)
                }
                else -> super.handleMessage(msg)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        printLog("GlobalService onBind...")
        return messenger.binder
    }

    override fun unbindService(conn: ServiceConnection) {
        printLog("GlobalService unbindService conn : $conn")
        super.unbindService(conn)
    }

    override fun onDestroy() {
        printLog("GlobalService onDestroy...")
        DataStore.unregisterChangeListener(this)
        cancelTimer()
        connection.disconnect(this)
        super.onDestroy()
    }

    @Synchronized
    fun initConnectAction(msg: Message) {
        mClient = msg.replyTo
        printLog("GlobalService initConnectAction mClient : $mClient")
    }

    @Synchronized
    private fun startTimer() {
        // Cancelling first keeps a repeated Connected state from leaving two timers running. A
        // delay of 0 sends the first update at once, then one every 1000 ms.
        cancelTimer()
        startTimeMillis = System.currentTimeMillis()
        timer = Timer()
        timer!!.schedule(TimerUpdateTask(this), 0, 1000)
        printLog("GlobalService START TIMER")
    }

    @Synchronized
    fun sendUpdateMessageToClient() {
        val msg = Message.obtain(null, TIMER_UPDATE)
        msg.data.putBoolean(TAG_IS_CONNECTING, isConnecting)
        msg.data.putLong(TAG_START_TIME, startTimeMillis)
        mClient?.send(msg)
    }

    /**
     * Unlike the timer update, this is not synchronized. A null profileName is put into the bundle
     * as null.
     */
    private fun sendStateChange(state: BaseService.State, profileName: String? = null) {
        val msg = Message.obtain(null, STATE_CHANGE)
        msg.data.putString(TAG_STATE_NAME, state.name)
        msg.data.putString(TAG_PROFILE_NAME, profileName)
        mClient?.send(msg)
    }

    @Synchronized
    private fun cancelTimer() {
        // The start time goes back to 0 whenever timing stops.
        startTimeMillis = 0L
        timer?.cancel()
        timer = null
        printLog("GlobalService CANCEL TIMER")
    }

    /**
     * Any action other than TIMER_CANCEL or TIMER_START does nothing.
     */
    private fun changeTimer(action: Int) {
        when (action) {
            TIMER_CANCEL -> {
                cancelTimer()
            }
            TIMER_START -> {
                startTimer()
            }
        }
    }

    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        changeState(state, profileName, msg)
    }

    override fun onServiceConnected(service: IShadowsocksService) {
        // The remote value indexes State.values(), so it relies on the enum's declaration order. A
        // failed remote call yields Idle.
        val state = try {
            BaseService.State.values()[service.state]
        } catch (_: RemoteException) {
            BaseService.State.Idle
        }
        // No profile name is passed, so changeState only logs this initial state.
        changeState(state)
    }

    override fun onServiceDisconnected() {
        super.onServiceDisconnected()
        // Clients see Idle with the marker profile name connectFail. The stored state,
        // stateListener and the timer are left as they were.
        sendStateChange(BaseService.State.Idle, "connectFail")
    }

    override fun onBinderDied() {
        printLog("GlobalService onBinderDied ")
        // Drops the dead connection and connects again with this service as the callback.
        connection.disconnect(this)
        connection.connect(this, this)
    }

    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
        printLog("GlobalService onPreferenceDataStoreChanged key : $key")
        when (key) {
            "serviceMode" -> {
                // Reconnects so the connection follows the new service mode; other keys are only
                // logged.
                connection.disconnect(this)
                connection.connect(this, this)
            }
        }
    }

    private fun changeState(state: BaseService.State, profileName: String? = null, msg: String? = null) {
        printLog("GlobalService changeState profileName : $profileName , State : ${state.name}")
        // Updates without a profile name are only logged. The stored state, listener, client
        // message and timer all stay unchanged.
        if (profileName == null) {
            return
        }
        this.state = state
        //通过这个将状态传出去
        stateListener?.invoke(state)
        sendStateChange(state, profileName)
        callBackConnectImpl(state)
    }


    /**
     * Only Connected and Stopped change anything. Connected sets the flag and restarts the timer;
     * Stopped clears the flag and cancels the timer. Every other state leaves both as they are.
     */
    private fun callBackConnectImpl(state: BaseService.State) {
        if (state == BaseService.State.Connected) {
            isConnecting = true
            changeTimer(TIMER_START)
        } else if (state == BaseService.State.Stopped) {
            isConnecting = false
            changeTimer(TIMER_CANCEL)
        }


    }

    private fun printLog(text: String) {
        Log.d(TAG, text)
    }

    /**
     * Holds a strong reference to the service. The Timer runs it on its own thread each second
     * until cancelTimer.
     */
    class TimerUpdateTask(private val service: GlobalService) : TimerTask() {
        override fun run() {
            service.sendUpdateMessageToClient()
        }
    }
}
