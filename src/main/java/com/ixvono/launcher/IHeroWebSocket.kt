/*
 * Sends command/data messages and registers listeners for socket events.
 */
package com.ixvono.launcher

interface IHeroWebSocket {

    fun addEventListener(listener: WebSocketEventListener)

    fun removeEventListener(listener: WebSocketEventListener)

    fun sendMessage(command: String, data: String)
}
