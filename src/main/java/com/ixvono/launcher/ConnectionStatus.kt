/*
 * Pairs a status string with ConnectionDetails, which may be null.
 */
package com.ixvono.launcher

data class ConnectionStatus(val status: String, val details: ConnectionDetails?)
