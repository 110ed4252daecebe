@file:JvmName("BackgroundServiceKt")

package com.ixvono.launcher

/** Command to the service to register this client for receiving messages */
const val MSG_REGISTER_CLIENT = 1

/** Command to the service to open the waiting room */
const val MSG_OPEN_WAITING_ROOM = 2
