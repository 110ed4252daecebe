/*
 * Stores the launcher's server address, WebSocket port and a fixed-IP flag in a JSON file under
 * external storage, with a backup copy beside it, and stores a device ID in a separate text file.
 * Writes update the backup first, then replace the primary through a temp file; reads try the
 * primary, then the backup. The Result-returning methods and isFixedIpEnabled share one read-write
 * lock and log their failures instead of throwing.
 */
package com.ixvono.launcher

import android.os.Environment
import org.json.JSONObject
import java.io.File
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

object ConfigManager {

    private const val CONFIG_DIR_NAME = "/Pixnami"
    private const val CONFIG_FILE_NAME = "Config.json"
    private const val DEVICE_ID_FILE_NAME = "deviceId"
    /**
     * A thread may take a read hold it already has, which getServerInfo relies on when it calls
     * getDeviceId; it only coordinates threads in this process.
     */
    private val lock = ReentrantReadWriteLock()

    // Lazy config directory initialization
    private val configDir: File by lazy {
        // Resolved on first use of any file property; if mkdirs fails, the later write throws and
        // the caller returns that as a failed Result.
        val dir = File(Environment.getExternalStorageDirectory(), CONFIG_DIR_NAME)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        dir
    }

    // Lazy config file initialization
    private val configFile: File by lazy {
        File(configDir, CONFIG_FILE_NAME)
    }

    // Lazy device ID file initialization
    private val deviceIdFile: File by lazy {
        File(configDir, DEVICE_ID_FILE_NAME)
    }

    private val backupFile: File by lazy {
        File(configDir, "$CONFIG_FILE_NAME.bak")
    }

    /**
     * Returns null for a missing or unreadable file, blank text or malformed JSON, so callers can
     * chain fallbacks with the elvis operator.
     */
    private fun parseJsonFile(file: File): JSONObject? {
        return try {
            val content = file.readText()
            if (content.isNotBlank()) {
                JSONObject(content)
            } else null
        } catch (e: Exception) {
            null
        }
    }

    // Update server IP and port
    fun updateServerInfo(ip: String, port: Int): Result<Unit> {
        return lock.write {
            try {
                // Parse primary config, fallback to backup, fallback to empty JSON
                val jsonObject = parseJsonFile(configFile)
                    ?: parseJsonFile(backupFile)
                    ?: JSONObject()

                jsonObject.put("serverIp", ip)
                jsonObject.put("webSocketPort", port)

                // Write the backup, then a temp file that is renamed over the config file
                val tempFile = File(configDir, "$CONFIG_FILE_NAME.tmp")
                // The backup is written first, so if a later step leaves the primary unreadable,
                // the fallback read finds these new values.
                backupFile.writeText(jsonObject.toString())
                tempFile.writeText(jsonObject.toString())
                // The rename is done under the write lock, so readers cannot parse the primary
                // while this update is in progress.
                tempFile.renameTo(configFile)

                Logger.info("Updated server info: $ip:$port")
                Result.success(Unit)
            } catch (e: Exception) {
                Logger.error("Failed to update server info: ${e.message}")
                Result.failure(e)
            }
        }
    }

    // Read Server IP and Port from config file
    fun getServerInfo(): Result<ConnectionDetails> {
        return lock.read {
            try {
                if (!configFile.exists() && !backupFile.exists()) {
                    return Result.failure(Exception("Config file does not exist"))
                }
                // The return inside the inline read block still releases the lock.
                val jsonObject = parseJsonFile(configFile)
                    ?: parseJsonFile(backupFile)
                    ?: return Result.failure(Exception("Config file and backup are missing or corrupt"))

                // These throw JSONException when a key is absent or cannot be converted; the catch
                // below turns that into a logged failure.
                val serverIp = jsonObject.getString("serverIp")
                val serverPort = jsonObject.getInt("webSocketPort")

                // An empty serverIp passes getString but is rejected here.
                if (serverIp.isNullOrEmpty()) {
                    return Result.failure(Exception("Invalid server IP"))
                }

                // Get device ID from separate file
                val deviceIdResult = getDeviceId()
                // A device ID failure, such as a missing file, fails the whole call even when the
                // server fields are valid.
                deviceIdResult.fold(
                    onSuccess = { deviceId ->
                        Result.success(
                            ConnectionDetails(
                                ip = serverIp,
                                port = serverPort,
                                deviceId = deviceId
                            )
                        )
                    },
                    onFailure = { Result.failure(it) }
                )
            } catch (e: Exception) {
                Logger.error("Failed to read server info: ${e.message}")
                Result.failure(e)
            }
        }
    }

    // Read useFixedIp from config file (defaults to false if not present)
    fun isFixedIpEnabled(): Boolean {
        return lock.read {
            try {
                if (configFile.exists()) {
                    // Reads only the primary, not the backup; a missing or unconvertible
                    // useFixedIp, or malformed JSON, gives false.
                    val jsonObject = JSONObject(configFile.readText())
                    jsonObject.optBoolean("useFixedIp", false)
                } else {
                    false
                }
            } catch (e: Exception) {
                Logger.error("Failed to check fixed IP setting: ${e.message}")
                false
            }
        }
    }

    // Read device ID from its own file
    fun getDeviceId(): Result<String> {
        return lock.read {
            try {
                if (deviceIdFile.exists()) {
                    // The text is returned untrimmed, so a trailing newline becomes part of the
                    // ID.
                    Result.success(deviceIdFile.readText())
                } else {
                    Result.failure(Exception("Device ID file does not exist"))
                }
            } catch (e: Exception) {
                Logger.error("Failed to read device ID: ${e.message}")
                Result.failure(e)
            }
        }
    }

    fun setDeviceId(deviceId: String): Result<Unit> {
        return lock.write {
            try {
                deviceIdFile.writeText(deviceId)
                Logger.info("Updated device ID")
                Result.success(Unit)
            } catch (e: Exception) {
                Logger.error("Failed to update device ID: ${e.message}")
                Result.failure(e)
            }
        }
    }

    // Check if config file exists
    fun configFileExists(): Boolean {
        // Takes no lock and ignores the backup, so it can be false while getServerInfo still
        // succeeds.
        return configFile.exists()
    }

    fun deviceIdFileExists(): Boolean {
        return deviceIdFile.exists()
    }

    // Clear config file
    fun clearConfig(): Result<Unit> {
        return lock.write {
            try {
                if (configFile.exists()) {
                    // The backup is left in place, so getServerInfo can still return the earlier
                    // values afterwards.
                    configFile.delete()
                }
                Logger.info("Cleared config file")
                Result.success(Unit)
            } catch (e: Exception) {
                Logger.error("Failed to clear config: ${e.message}")
                Result.failure(e)
            }
        }
    }
}

/**
 * The server and device details from ConfigManager.getServerInfo(); throws its failure.
 */
fun getConnectionDetails(): ConnectionDetails = ConfigManager.getServerInfo().getOrThrow()
