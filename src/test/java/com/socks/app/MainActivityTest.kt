/*
 * Robolectric tests of the main screen, built on the HostTest helpers: `launch()` opens the
 * activity, and `node`, `color`, `text` and `banner` read its views. Connection changes come from
 * calling GlobalService's callbacks directly, such as `stateChanged`, `onBinderDied` and
 * `onServiceDisconnected`, so no tunnel runs. Each action is followed by `Host.deliver()` or a
 * `Host.waitFor` poll before the views are checked.
 */
package com.socks.app

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.google.android.gms.ads.AdView
import com.socks.app.service.GlobalService
import com.tikchat.westvpn.core.Core
import com.tikchat.westvpn.core.aidl.ShadowsocksConnection
import com.tikchat.westvpn.core.bg.BaseService.State
import com.tikchat.westvpn.core.preference.DataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class MainActivityTest : HostTest() {
    /**
     * A getter with no backing field, so each use looks the service up again through `Host`
     * instead of keeping one instance.
     */
    private val global get() = Host.service(GlobalService::class.java)

    @Test
    fun listsNodesAndMakesFirstCurrent() {
        launch()
        listOf("Tokyo", "Frankfurt", "Local").forEach { node(it) }
        // The first listed node becomes the current profile with no click.
        assertEquals("Tokyo", Core.currentProfile!!.name)
    }

    @Test
    fun pickingNodeWhileDisconnectedMakesItCurrent() {
        launch()
        node("Frankfurt").performClick()
        Host.deliver()
        // While disconnected, the picked row turns com_grey and the others stay com_white.
        assertEquals(colorOf(R.color.com_grey), color("Frankfurt"))
        assertEquals(colorOf(R.color.com_white), color("Tokyo"))
        assertEquals("Frankfurt", Core.currentProfile!!.name)
    }

    @Test
    fun refusedVpnPermissionShowsToast() {
        launch()
        activity.findViewById<android.view.View>(R.id.tvAction).performClick()
        // Answers the VPN permission request with a refusal. The toast and the still-disconnected
        // state follow from that.
        Host.consent(activity, false)
        Host.deliver()
        assertEquals(activity.getString(R.string.vpn_permission_denied), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isConnected)
    }

    @Test
    fun timerShowsTimeSinceConnecting() {
        launch()
        // Reports Connected through the service callback, as the core would.
        global.stateChanged(State.Connected, "Tokyo", null)
        // Polls because the timer text appears only after a delay. It must match HH:MM:SS, for
        // example "00:00:01".
        assertTrue(Host.waitFor { Regex("\\d\\d:\\d\\d:\\d\\d").matches(text(R.id.tvTime)) })
        global.stateChanged(State.Stopped, "Tokyo", null)
        Host.deliver()
        // Stopped clears the timer to an empty string rather than "00:00:00".
        assertEquals("", text(R.id.tvTime))
    }

    @Test
    fun lifecycleBindsServiceAndDrivesBanner() {
        launch()
        // The count after launch is the baseline, so the checks below are relative to it.
        val bound = shadowOf(Host.app).boundServiceConnections.size
        global.stateChanged(State.Connected, "Tokyo", null)
        Host.deliver()
        val banner = banner() as AdView
        controller.pause().stop()
        assertTrue(banner.paused)
        // Pausing and stopping pauses the banner and releases exactly one bound connection.
        assertEquals(bound - 1, shadowOf(Host.app).boundServiceConnections.size)
        controller.start().resume()
        assertFalse(banner.paused)
        // Starting and resuming binds it again and brings the count back to the baseline.
        assertEquals(bound, shadowOf(Host.app).boundServiceConnections.size)
        global.stateChanged(State.Stopped, "Tokyo", null)
        controller.pause().stop().destroy()
        assertNull(banner())
    }

    @Test
    fun globalServiceRelaysCoreConnection() {
        launch()
        // `single()` fails unless exactly one ShadowsocksConnection is bound.
        val connection = shadowOf(Host.app).boundServiceConnections.filterIsInstance<ShadowsocksConnection>().single()
        connection.onServiceDisconnected(null)
        Host.deliver()
        assertTrue(logged("ConnectImpl: connectFail type : -1"))

        // Clears the log so the count below sees only the next two calls.
        ShadowLog.clear()
        global.onBinderDied()
        global.onPreferenceDataStoreChanged(DataStore, "serviceMode")
        Host.deliver()
        val reconnects = ShadowLog.getLogsForTag("svclog").count { it.msg == "GlobalService changeState profileName : null , State : Idle" }
        // Binder death and a change of the serviceMode preference each log one Idle change with a
        // null profile, giving 2.
        assertEquals(2, reconnects)

        val received = mutableListOf<Int>()
        global.initConnectAction(Message.obtain().apply {
            // The reply Messenger runs on the main looper and records each message's `what` code.
            replyTo = Messenger(Handler(Looper.getMainLooper()) { received += it.what; true })
        })
        global.stateChanged(State.Connected, "Tokyo", null)
        assertTrue(Host.waitFor { GlobalService.TIMER_UPDATE in received })
        // STATE_CHANGE must arrive before any TIMER_UPDATE.
        assertEquals(GlobalService.STATE_CHANGE, received.first())
        // With a Messenger registered, this Connected report leaves the button at Start and shows
        // no banner.
        assertEquals("Start", text(R.id.tvAction))
        assertNull(banner())

        global.onDestroy()
        Host.deliver()
        received.clear()
        // Waits over a second, so any timer tick still scheduled after onDestroy would have
        // arrived and been recorded.
        Thread.sleep(1_100)
        Host.deliver()
        assertEquals(listOf<Int>(), received)
        assertTrue(shadowOf(Host.app).boundServiceConnections.none { it is ShadowsocksConnection })
    }
}
