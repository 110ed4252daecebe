package com.ixvono.launcher

/**
 * Told of each server command and of the connection closing.
 */
interface WebSocketEventListener {

    fun onReceiveMessage(command: String, data: String)

    fun onConnectionClosed()
}
