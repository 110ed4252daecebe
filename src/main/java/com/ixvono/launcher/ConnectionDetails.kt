/*
 * Holds the server address, WebSocket port and device ID that getServerInfo builds.
 */
package com.ixvono.launcher

data class ConnectionDetails(val ip: String, val port: Int, val deviceId: String)
