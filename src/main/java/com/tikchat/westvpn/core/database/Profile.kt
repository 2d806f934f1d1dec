package com.tikchat.westvpn.core.database

/**
 * One node to tunnel through: a Shadowsocks server and the method and password it takes.
 */
class Profile {
    var id = 0L
    var name = ""
    var host = ""
    var remotePort = 8388
    var password = ""
    var method = "aes-256-gcm"
}
