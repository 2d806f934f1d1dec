package com.tikchat.westvpn.core.bg

import com.tikchat.westvpn.core.database.Profile
import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * A SOCKS5 server on 127.0.0.1:[PORT] whose every CONNECT is relayed through the profile's node
 * with the Shadowsocks AEAD protocol. Construction throws when the method is unknown, the host
 * doesn't resolve or the port is taken.
 */
class Tunnel(profile: Profile, private val protect: (Socket) -> Boolean) : Closeable {
    companion object {
        const val PORT = 1080
    }

    private val aead = Aead(profile.method, profile.password)
    private val node = InetSocketAddress(InetAddress.getByName(profile.host), profile.remotePort)
    private val server = ServerSocket(PORT, 50, InetAddress.getLoopbackAddress())
    private val sockets: MutableSet<Socket> = Collections.newSetFromMap(ConcurrentHashMap())

    private val acceptor = thread(name = "socks-server") {
        while (true) {
            val client = try {
                server.accept()
            } catch (_: IOException) {
                break
            }
            thread(name = "socks-relay") { relay(client) }
        }
    }

    private fun relay(client: Socket) {
        val remote = Socket()
        sockets += client
        sockets += remote
        try {
            val input = client.getInputStream()
            val output = client.getOutputStream()
            val greeting = input.readExactly(2) ?: return
            input.readExactly(greeting[1].toInt() and 0xff)
            output.write(byteArrayOf(5, 0))
            val request = input.readExactly(4) ?: return
            // The target as Shadowsocks sends it: the SOCKS5 address type, address and port.
            val target = byteArrayOf(request[3]) + when (request[3].toInt()) {
                1 -> input.readExactly(4 + 2)!!
                3 -> input.read().let { byteArrayOf(it.toByte()) + input.readExactly(it + 2)!! }
                4 -> input.readExactly(16 + 2)!!
                else -> throw IOException("address type ${request[3]}")
            }
            if (request[1].toInt() != 1) {
                output.write(byteArrayOf(5, 7, 0, 1, 0, 0, 0, 0, 0, 0))
                return
            }
            protect(remote)
            remote.connect(node)
            output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            val upstream = aead.encrypt(remote.getOutputStream())
            upstream.write(target)
            thread(name = "socks-upstream") {
                try {
                    input.copyTo(upstream)
                    remote.shutdownOutput()
                } catch (_: IOException) {
                }
            }
            aead.decrypt(remote.getInputStream()).copyTo(output)
        } catch (_: Exception) {
        } finally {
            closeQuietly(client)
            closeQuietly(remote)
        }
    }

    private fun closeQuietly(socket: Socket) {
        sockets -= socket
        try {
            socket.close()
        } catch (_: IOException) {
        }
    }

    override fun close() {
        server.close()
        // The port is free only once the blocked accept has returned.
        acceptor.join()
        sockets.toList().forEach { closeQuietly(it) }
    }
}

/**
 * Reads exactly n bytes; null when the stream ends before the first of them.
 */
internal fun InputStream.readExactly(n: Int): ByteArray? {
    val buffer = ByteArray(n)
    var got = 0
    while (got < n) {
        val read = read(buffer, got, n - got)
        if (read < 0) {
            if (got == 0) return null
            throw EOFException()
        }
        got += read
    }
    return buffer
}
