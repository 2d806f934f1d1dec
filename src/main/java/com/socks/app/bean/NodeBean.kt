/*
 * One proxy node's connection settings plus a mutable display state.
 */
package com.socks.app.bean

data class NodeBean(
    val name: String,
    val host: String,
    val remotePort: Int,
    val password: String,
    val method: String,
    var state: Int
)
