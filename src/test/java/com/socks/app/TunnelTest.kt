/*
 * End-to-end tests that start real ss-server processes on loopback, point a node's profile at one,
 * and connect through the app's UI. `echoes()` then sends "ping" through the local SOCKS port
 * `Tunnel.PORT` to an echo server running inside the test and expects it back. The server
 * processes and the echo socket belong to each test instance and are shut down in `stopServers`
 * after every test. `serve` must run before `start`, so the profile already holds the new host,
 * port, password and method when connecting.
 */
package com.socks.app

import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.tikchat.westvpn.core.bg.Tunnel
import com.tikchat.westvpn.core.bg.VpnService
import com.tikchat.westvpn.core.database.ProfileManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/** The tunnel through nodes at local ss-servers (Debian's shadowsocks-libev), to a local echo server. */
class TunnelTest : HostTest() {
    private val loopback = InetAddress.getLoopbackAddress().hostAddress!!
    private val servers = mutableListOf<Process>()
    /**
     * Port 0 lets the OS pick a free port. The socket takes a backlog of 50 and binds only to
     * loopback.
     */
    private val echo = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    init {
        // A daemon thread, so it never keeps the JVM alive. The loop ends when `echo.close()` in
        // `stopServers` makes `accept` throw.
        thread(isDaemon = true) {
            while (true) {
                val socket = try { echo.accept() } catch (_: IOException) { break }
                // Each connection gets its own thread, which copies input back to output until the
                // client closes.
                thread(isDaemon = true) { socket.use { it.getInputStream().copyTo(it.getOutputStream()) } }
            }
        }
    }

    /**
     * Runs after each test and kills every ss-server started by `serve`.
     */
    @After
    fun stopServers() {
        servers.forEach { it.destroy() }
        echo.close()
    }

    /** Points the named node at a new ss-server with that method. */
    private fun serve(name: String, method: String) {
        // Finds a free port by binding port 0 and closing the socket again.
        val port = ServerSocket(0).use { it.localPort }
        // Arguments for ss-server: `-s` bind address, `-p` port, `-k` password and `-m` cipher.
        // Its output is discarded.
        servers += ProcessBuilder("ss-server", "-s", loopback, "-p", "$port", "-k", "secret", "-m", method)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start()
        // Waits until ss-server accepts TCP connections before the profile points at it.
        assertTrue(Host.waitFor { runCatching { Socket(loopback, port).close() }.isSuccess })
        // Takes the first profile with that name. `first` throws if none matches.
        ProfileManager.getAllProfiles()!!.first { it.name == name }.apply {
            host = loopback
            remotePort = port
            password = "secret"
            this.method = method
        }
    }

    /**
     * The connect goes through the SOCKS proxy on `Tunnel.PORT`, so the bytes pass through the
     * tunnel and ss-server to the echo server.
     */
    private fun echoes(): Boolean = Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress(loopback, Tunnel.PORT))).use {
        // The 5-second read timeout makes a dead tunnel fail with an exception instead of hanging.
        it.soTimeout = 5000
        it.connect(InetSocketAddress(loopback, echo.localPort))
        it.getOutputStream().write("ping".toByteArray())
        // `readNBytes(4)` blocks until it has four bytes or reaches end of stream. The result is
        // true only if "ping" comes back intact.
        String(it.getInputStream().readNBytes(4)) == "ping"
    }

    @Test
    fun startConnectsThroughNode() {
        launch()
        serve("Local", "aes-256-gcm")
        start("Local")
        assertTrue(Host.waitFor { activity.isConnected })
        assertEquals("Stop", text(R.id.tvAction))
        assertEquals(colorOf(R.color.com_green), color("Local"))
        assertTrue(banner() is AdView)
        assertTrue(logged("ConnectImpl: connectSuccess type : 0"))
        val notification = shadowOf(Host.service(VpnService::class.java)).lastForegroundNotification
        // The foreground notification's content intent must open MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertTrue(echoes())
    }

    @Test
    fun pickingAnotherNodeWhileConnectedReloadsOntoIt() {
        launch()
        serve("Local", "aes-128-gcm")
        // The second node uses a different cipher, so the reload has to take up that profile's
        // settings.
        serve("Frankfurt", "chacha20-ietf-poly1305")
        start("Local")
        assertTrue(Host.waitFor { activity.isConnected })
        node("Frankfurt").performClick()
        // Checks both conditions in one poll, so the test passes only once the connection is up
        // and Frankfurt is green.
        assertTrue(Host.waitFor { activity.isConnected && color("Frankfurt") == colorOf(R.color.com_green) })
        assertEquals(colorOf(R.color.com_white), color("Local"))
        assertTrue(echoes())
    }

    @Test
    fun stopClosesTunnel() {
        launch()
        serve("Local", "aes-128-gcm")
        start("Local")
        assertTrue(Host.waitFor { activity.isConnected })
        activity.findViewById<TextView>(R.id.tvAction).performClick()
        assertTrue(Host.waitFor { banner() == null })
        assertEquals("Start", text(R.id.tvAction))
        assertEquals("", text(R.id.tvTime))
        assertTrue(logged("ConnectImpl: connectStop type : 0"))
        // The node's host as node_list.json gives it.
        assertTrue(ShadowLog.getLogsForTag("svclog").any { it.msg.matches(Regex("ConnectImpl: onClickStop time : \\d+ , ip : localhost")) })
        // After Stop nothing listens on `Tunnel.PORT`, so a plain connect throws.
        assertThrows(IOException::class.java) { Socket(loopback, Tunnel.PORT).close() }
    }

    @Test
    fun failingNodesEndStopped() {
        launch()
        val profile = ProfileManager.getAllProfiles()!!.first { it.name == "Tokyo" }
        // Two failing setups: a host under the reserved .invalid domain, which never resolves, and
        // loopback with rc4-md5. Each must end with a connectStop log and the Start button.
        for ((host, method) in listOf("node.invalid" to "aes-128-gcm", loopback to "rc4-md5")) {
            profile.host = host
            profile.method = method
            // Clears the log each round, so `logged` matches only this round's stop.
            ShadowLog.clear()
            start("Tokyo")
            assertTrue(Host.waitFor { logged("ConnectImpl: connectStop type : 0") })
            assertEquals("Start", text(R.id.tvAction))
        }
    }
}
