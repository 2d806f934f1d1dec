/*
 * Shows the server node list, a start/stop button and a connection timer, and drives the VPN core
 * from them. In onStart it binds to GlobalService and sends CONNECT_INIT with a reply Messenger,
 * so the service pushes timer and state messages to ClientHandler on this activity. Clicks choose
 * a profile through Core and start, stop or reload the service, and each click records an action
 * code in type. State messages later update isConnected, the node states and the banner ad, and
 * report the recorded code to ConnectImpl.
 */
package com.socks.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.util.Log
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.socks.app.adapter.NodeListAdapter
import com.socks.app.bean.NodeBean
import com.socks.app.connect.ConnectImpl
import com.socks.app.service.GlobalService
import com.socks.app.util.NodesManager
import com.socks.app.util.formatTimeStr
import com.syritra.westvpn.ads.AdsManager
import com.syritra.westvpn.ads.constant.AdsConstant
import com.syritra.westvpn.ads.utils.DisplayUtils
import com.tikchat.westvpn.core.Core
import com.tikchat.westvpn.core.bg.BaseService
import com.tikchat.westvpn.core.database.ProfileManager
import com.tikchat.westvpn.core.utils.StartService

class MainActivity : AppCompatActivity() {
    private val mAdapter = NodeListAdapter()
    private lateinit var nodeListView: RecyclerView
    private lateinit var tvAction: TextView
    private lateinit var tvTime: TextView
    private var mService: Messenger? = null
    /**
     * Action code of the last user action: 0 for the start/stop button, 1 for a node switch while
     * connected, and -1 for a node pick while idle.
     */
    private var type = -1
    var isConnected = false
    /**
     * Overwritten by every TIMER_UPDATE message, and read on stop to measure the session length.
     */
    private var startTime: Long = 0
    private lateinit var mBannerContainer: FrameLayout

    companion object {
        private const val TAG = "socksapp"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initView()
        initData()
    }

    override fun onStart() {
        super.onStart()
        val intent = Intent().apply {
            // The service is addressed by its class name as a string, so this must match the
            // service's fully qualified name.
            component = ComponentName(packageName, "com.socks.app.service.GlobalService")
            putExtra("data", "msg from MainActivity")
        }
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        // Pairs with bindService in onStart, so each return to the foreground binds again and
        // sends CONNECT_INIT again.
        unbindService(serviceConnection)

        AdsManager.pauseBannerAd(mBannerContainer)
    }

    override fun onDestroy() {
        super.onDestroy()
        AdsManager.destroyBannerAd(mBannerContainer)
    }

    override fun onResume() {
        super.onResume()
        AdsManager.resumeBannerAd(mBannerContainer)
    }

    private fun initView() {
        mBannerContainer = findViewById(R.id.ad_container)

        nodeListView = findViewById(R.id.nodeListView)
        tvAction = findViewById(R.id.tvAction)
        tvTime = findViewById(R.id.tvTime)

        nodeListView.adapter = mAdapter
        mAdapter.setOnItemClickListener { _, _, position ->
            val node = mAdapter.data[position]
            onNodeItemClick(node)
        }

        tvAction.setOnClickListener {
            clickConnectAction()
        }
    }

    private fun initData() {
        mAdapter.setNewData(NodesManager.initNodes(this@MainActivity))
        // The first node picks the starting profile, so the node list must be non-empty at this
        // point.
        Core.switchProfile(getProfileId(mAdapter.data[0].name))
    }

    /**
     * Linear search that returns the first profile whose name matches, or 0 when nothing matches
     * or the list is null.
     */
    private fun getProfileId(name: String): Long {
        val list = ProfileManager.getAllProfiles()
        if (list != null) {
            for (item in list) {
                if (item.name == name) {
                    return item.id
                }
            }
        }
        return 0
    }

    private fun clickConnectAction() {
        sendChangeType(0)
        if (isConnected) {
            val costTime = System.currentTimeMillis() - startTime
            // The session length is measured from the service's start time; for example, a start
            // time of 1000 and a current time of 61000 give 60000 ms.
            ConnectImpl.onClickStop(costTime, getCurrentIp())
            Core.stopService()
        } else {
            ConnectImpl.onClickStart()
            // If the permission request is refused, the callback gets true and shows a toast.
            connect.launch(null)
        }
    }

    private fun getCurrentIp(): String {
        for (nodeItem in mAdapter.data) {
            // State 2 is set by changeStateView on Connected, so this finds the connected node's
            // host, or returns "" if none is marked.
            if (nodeItem.state == 2) {
                return nodeItem.host
            }
        }
        return ""
    }

    private fun onNodeItemClick(node: NodeBean) {
        // While connected, the new profile is loaded by reloading the service, and the list
        // updates later from STATE_CHANGE. While idle, the node is marked as selected (1) at once.
        if (isConnected) {
            sendChangeType(1)
            Core.switchProfile(getProfileId(node.name))
            Core.reloadService()
        } else {
            sendChangeType(-1)
            Core.switchProfile(getProfileId(node.name))
            updateItemState(node.name, 1)
        }
    }

    /**
     * Exactly one matching node gets the new state and every other node is reset to 0. For
     * example, tag "B" with state 2 over nodes A, B, C gives 0, 2, 0. A tag that is null or "Idle"
     * leaves the list unchanged.
     */
    private fun updateItemState(tag: String?, state: Int) {
        if ("Idle" == tag || tag == null) {
            return
        }
        for (nodeItem in mAdapter.data) {
            if (nodeItem.name == tag) {
                nodeItem.state = state
            } else {
                nodeItem.state = 0
            }
        }
        mAdapter.notifyDataSetChanged()
    }

    private fun sendChangeType(type: Int) {
        tvTime.text = ""
        this.type = type
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Log.i(TAG, "onServiceConnected: ComponentName = $name")
            mService = Messenger(service)
            sendConnectService()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Log.i(TAG, "onServiceDisconnected: ComponentName = $name")
        }
    }

    private val connect = registerForActivityResult(StartService()) { denied ->
        if (denied) {
            Toast.makeText(this@MainActivity, R.string.vpn_permission_denied, Toast.LENGTH_SHORT).show()
        }
    }

    private fun sendConnectService() {
        // Registers this client with the service, replies come back to messenger
        val msg = Message.obtain().apply {
            what = GlobalService.CONNECT_INIT
            // The service answers through replyTo, which routes timer and state messages to
            // ClientHandler.
            replyTo = messenger
        }
        mService?.send(msg)
    }

    private val messenger: Messenger = Messenger(ClientHandler(this@MainActivity))

    /**
     * The no-argument Handler uses the looper of the thread that builds the activity, so the
     * handler runs there and touches views directly.
     */
    class ClientHandler(private val activity: MainActivity) : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                GlobalService.TIMER_UPDATE -> activity.updateTimerText(msg)
                GlobalService.STATE_CHANGE -> activity.changeStateView(msg)
                else -> super.handleMessage(msg)
            }
        }
    }

    private fun updateTimerText(msg: Message) {
        startTime = msg.data.getLong(GlobalService.TAG_START_TIME)
        val isConnecting = msg.data.getBoolean(GlobalService.TAG_IS_CONNECTING)
        // The timer shows only while the service reports a connection with a positive start time;
        // for example, a start 5000 ms ago displays formatTimeStr(5000).
        if (isConnecting && startTime > 0) {
            val costTime = System.currentTimeMillis() - startTime
            tvTime.text = formatTimeStr(costTime)
        } else {
            tvTime.text = ""
        }
    }

    /**
     * There are three cases. A "connectFail" profile tag only reports the failure. Connected
     * switches the button to stop and marks the node 2. Any other state resets the button and
     * marks the node 1, and only Stopped also reports the stop and removes the banner.
     */
    private fun changeStateView(msg: Message) {
        val state = msg.data.getString(GlobalService.TAG_STATE_NAME)
        val tag = msg.data.getString(GlobalService.TAG_PROFILE_NAME)
        if ("connectFail" == tag) {
            ConnectImpl.connectFail(type)
        } else if (state == BaseService.State.Connected.name) {
            isConnected = true
            tvAction.setText(R.string.app_stop)
            tvAction.isSelected = true
            updateItemState(tag, 2)

            ConnectImpl.connectSuccess(type)
            connectSuccess()
        } else {
            isConnected = false
            tvAction.setText(R.string.app_start)
            tvAction.isSelected = false
            tvTime.text = ""
            updateItemState(tag, 1)
            if (state == BaseService.State.Stopped.name) {
                ConnectImpl.connectStop(type)
                connectStop()
            }
        }
    }

    /**
     * The banner loads only after a successful connection, at full screen width.
     */
    private fun connectSuccess() {
        AdsManager.loadBannerAd(this, mBannerContainer, AdsConstant.MAIN_BANNER_ID, DisplayUtils.getScreenWidth(this))
    }

    private fun connectStop() {
        AdsManager.destroyBannerAd(mBannerContainer)
    }
}
