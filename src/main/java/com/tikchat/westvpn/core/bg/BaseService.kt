package com.tikchat.westvpn.core.bg

object BaseService {
    /**
     * Clients read the service's state as an index into values(), so the order is fixed.
     */
    enum class State { Idle, Connecting, Connected, Stopping, Stopped }
}
