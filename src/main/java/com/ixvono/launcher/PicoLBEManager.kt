/*
 * Connects a launcher WebSocket to the headset's ToBService so the launcher can drive map import,
 * export, clearing and creation, and apply device settings remotely. Incoming commands arrive
 * through onReceiveMessage, which hands each one to a method that usually runs on a fresh IO or
 * Main coroutine. Map files move over HTTP to and from a base URL built from getConnectionDetails.
 * Binder results come back through AIDL callback stubs, and each outcome is reported to the
 * launcher as a "picoLBE:*" message. Device settings applied for the launcher are recorded in
 * revertOnDisconnect and undone when the connection closes or customization is turned off.
 */
package com.ixvono.launcher

import android.content.Context
import android.os.Environment
import android.os.RemoteException
import com.prilevik.tobservice.ToBServiceHelper
import com.prilevik.tobservice.enums.PBS_HomeEventEnum
import com.prilevik.tobservice.enums.PBS_HomeFunctionEnum
import com.prilevik.tobservice.interfaces.IBoolCallback
import com.prilevik.tobservice.interfaces.IIntCallback
import com.prilevik.tobservice.interfaces.IToBService
import com.prilevik.tobservice.interfaces.IToBServiceProxy
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Acts as both the command handler and the connection-close handler for the given socket, so one
 * instance is expected per socket connection.
 */
class PicoLBEManager(
    private val context: Context,
    internal val webSocket: IHeroWebSocket,
) : WebSocketEventListener {

    /**
     * Starts true, so importMap ignores every request until a "picoLBE:updateSettings" message
     * enables both LBE mode and map sharing.
     */
    private var isDisabled = true

    /**
     * Map of settings that should be reverted when Launcher disconnects.
     * Key is a unique identifier for the setting, value is the revert action.
     */
    private val revertOnDisconnect = mutableMapOf<String, () -> Unit>()

    /**
     * The instance registers itself only when the socket is a HeroWebSocketListener; otherwise
     * this object does not register itself for events.
     */
    init {
        // Register as a listener for Launcher events
        if (webSocket is HeroWebSocketListener) {
            webSocket.addEventListener(this)
        }
    }

    override fun onReceiveMessage(command: String, data: String) {
        // Unknown commands fall through silently. Suspending handlers get their own IO coroutine
        // here, while importMap, exportMaps and handleSettingsUpdate launch their own work or need
        // none.
        when (command) {
            "picoLBE:importMap" -> importMap(forceReimport = false)
            "picoLBE:clearMap" -> CoroutineScope(Dispatchers.IO).launch { clearMap() }
            "picoLBE:reimportMap" -> importMap(forceReimport = true)
            "picoLBE:exportMap" -> exportMaps()
            "picoLBE:triggerMapCreation" -> CoroutineScope(Dispatchers.IO).launch { triggerMapCreation() }
            "picoLBE:updateSettings" -> handleSettingsUpdate(data)
            "picoDevice:updateSettings" -> CoroutineScope(Dispatchers.IO).launch { handleDeviceSettingsUpdate(data) }
        }
    }

    /**
     * Restores every device override the launcher applied, so the headset does not keep
     * launcher-only behaviour after the link drops.
     */
    override fun onConnectionClosed() {
        Logger.info("picoDevice: launcher disconnected, reverting tracked settings")
        revertLauncherSettings()
    }

    /**
     * Revert all tracked settings.
     * Called when Launcher disconnects or device customization is disabled.
     */
    @Synchronized
    private fun revertLauncherSettings() {
        // Returns early on an empty map so a disconnect with nothing tracked only logs and does
        // nothing else.
        if (revertOnDisconnect.isEmpty()) {
            Logger.info("picoDevice: no tracked settings to revert")
            return
        }
        Logger.info("picoDevice: reverting settings: ${revertOnDisconnect.keys.toList()}")
        // Every stored action runs before the map is cleared. An action that throws stops the loop
        // and leaves the map uncleared, and the exception goes to the caller.
        revertOnDisconnect.values.forEach { it() }
        revertOnDisconnect.clear()
    }

    /**
     * Add a setting to be reverted on disconnect, or remove its tracking.
     * @param key Unique identifier for this setting
     * @param revert Action to perform when reverting (removes the setting)
     * @param launcherWins True to track the revert action, false to clear it
     */
    @Synchronized
    private fun trackRevertOnDisconnect(key: String, revert: () -> Unit, launcherWins: Boolean) {
        // Only one revert action is kept per key, so re-sending the same setting replaces the
        // earlier action instead of stacking it. Synchronized with revertLauncherSettings because
        // IO coroutines and the socket's close callback can touch the map concurrently.
        if (launcherWins) {
            revertOnDisconnect[key] = revert
            Logger.info("picoDevice: tracking revert on disconnect for '$key'")
        } else {
            revertOnDisconnect.remove(key)
            Logger.info("picoDevice: cleared revert tracking for '$key'")
        }
    }
    private fun handleSettingsUpdate(data: String) {
        val mapSharingEnabled: Boolean
        val lbeModeEnabled: Boolean
        // All three keys must be present and boolean. If any is missing, getBoolean throws and the
        // whole update is dropped with isDisabled left unchanged. The autoImportMaps value is read
        // only for that check.
        try {
            val json = JSONObject(data)
            json.getBoolean("autoImportMaps")
            mapSharingEnabled = json.getBoolean("mapSharingEnabled")
            lbeModeEnabled = json.getBoolean("lbeModeEnabled")
        } catch (e: Exception) {
            Logger.error("Failed to parse PicoLBE settings: ${e.message}")
            return
        }
        
        // Only enable PicoLBE if both LBE mode and Map Sharing are enabled
        if (lbeModeEnabled && mapSharingEnabled) {
            isDisabled = false
            importMap()
        } else {
            isDisabled = true
        }
    }

    /**
     * Delegates to the top-level binder helper, which may suspend for up to four 500 ms bind
     * waits.
     */
    private suspend fun getToBService(): IToBService? = getToBService(context)

    /**
     * Handle device settings update from launcher.
     * Applies Pico device settings when customization is enabled.
     */
    private suspend fun handleDeviceSettingsUpdate(data: String) {
        try {
            val json = JSONObject(data)
            // pico_useDeviceSettings is required. If it is missing, the exception handler logs the
            // error and nothing is applied or reverted.
            val useDeviceSettings = json.getBoolean("pico_useDeviceSettings")

            // If customization is disabled, revert all tracked settings
            if (!useDeviceSettings) {
                Logger.info("picoDevice: customization disabled, reverting settings")
                revertLauncherSettings()
                return
            }

            // Apply individual settings
            val service = getToBService()
            if (service == null) {
                Logger.error("picoDevice: ToBService unavailable, skipping settings update")
                return
            }

            // Menu button - disables the home key single click action.
            if (json.has("pico_disableMenuButton")) {
                val disable = json.getBoolean("pico_disableMenuButton")
                Logger.info("picoDevice: menu button disabled=$disable")
                if (disable) {
                    // Overrides only the single-click home event. The callback just logs whether
                    // the service accepted the change.
                    service.pbsPropertySetHomeKey(
                        PBS_HomeEventEnum.SINGLE_CLICK,
                        PBS_HomeFunctionEnum.VALUE_HOME_DISABLE,
                        object : IBoolCallback.Stub() {
                            override fun callBack(b: Boolean) {
                                Logger.info("picoDevice: set home button single press behavior=$b")
                            }
                        }
                    )
                } else {
                    // Remove the override, restoring default behavior
                    service.pbsRemoveControllerHomeKey(PBS_HomeEventEnum.SINGLE_CLICK)
                }
                // Track for revert only while the button is disabled
                trackRevertOnDisconnect("picoMenuButton", {
                    service.pbsRemoveControllerHomeKey(PBS_HomeEventEnum.SINGLE_CLICK)
                }, launcherWins = disable)
            }
        } catch (e: Exception) {
            Logger.error("Failed to update Pico device settings: ${e.message}")
        }
    }

    /**
     * Any failure to read the connection details yields an empty string. Callers then build a URL
     * with no protocol, which throws, and their own catch blocks log that failure.
     */
    private fun getBaseURL(): String {
        return try {
            val connectionDetails = getConnectionDetails()
            "http://${connectionDetails.ip}:${connectionDetails.port}/picoLBE"
        } catch (e: Exception) {
            Logger.error("Failed to get base URL: ${e.message}")
            ""
        }
    }

    /**
     * Sends the most recently modified file in the export folder as the raw POST body to
     * "<base>/map-export". It runs on its own IO coroutine, so exportMapsAsync's callback returns
     * immediately.
     */
    internal fun uploadMap() {
        Logger.info("Upload map")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val exportDir = File("/sdcard/Maps/export")
                // listFiles returns null when the folder is missing or unreadable, and that case
                // is reported the same way as an empty folder.
                val newestFile = exportDir.listFiles()?.maxByOrNull { it.lastModified() }
                if (newestFile == null) {
                    Logger.error("No files found in export directory")
                    return@launch
                }

                Logger.info("Uploading map: ${newestFile.absolutePath}")
                val url = URL("${getBaseURL()}/map-export")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                // The file is streamed straight into the request body without multipart framing.
                // Both streams are closed by use even if the copy fails.
                connection.outputStream.use { output ->
                    newestFile.inputStream().use { input ->
                        input.copyTo(output)
                    }
                }
                // Reading the response code waits for the server's reply. The response body is
                // never read, and the connection is released.
                val responseCode = connection.responseCode
                Logger.info("Upload response code: $responseCode")
                connection.disconnect()
            } catch (e: Exception) {
                Logger.error("Failed to upload map: ${e.message}")
            }
        }
    }

    /**
     * Runs on the Main dispatcher, which is safe because the only waiting inside, delay in the
     * binder helper, suspends instead of blocking.
     */
    fun exportMaps() {
        CoroutineScope(Dispatchers.Main).launch {
            exportMapsAsync()
        }
    }

    private suspend fun exportMapsAsync() {
        Logger.info("Export maps")
        val service = getToBService()
        if (service == null) {
            Logger.error("Not bound to ToBService")
            return
        }
        // A RemoteException here is only printed, and unlike the failed-callback case the launcher
        // gets no exportMapFailed message.
        try {
            // Wake up screen before exporting map
            service.pbsScreenOn()

            // The export result arrives asynchronously. Success chains into uploadMap, failure
            // sends "picoLBE:exportMapFailed" with empty data.
            service.pbsExportMaps(object : IBoolCallback.Stub() {
                override fun callBack(success: Boolean) {
                    Logger.info("Export maps callback: result = $success")
                    if (success) {
                        uploadMap()
                    } else {
                        Logger.error("Failed to export maps")
                        webSocket.sendMessage("picoLBE:exportMapFailed", "")
                    }
                }
            }, 0)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * Creates the map folder on first use so the FileOutputStream in importMapAsync can open the
     * file. Import, the in-effect check and hashing all use this one fixed path.
     */
    private fun getMapPath(): File {
        val mapDir = File(Environment.getExternalStorageDirectory(), "IxvoNo/Maps/")
        if (!mapDir.exists()) {
            mapDir.mkdirs()
        }
        return File(mapDir, "imported_map.zip")
    }

    /**
     * Returns false only when the service reports this exact map path as active and its MD5
     * matches the launcher's hash. Every check that cannot finish resolves to true, so an import
     * happens.
     */
    private suspend fun shouldImportMap(): Boolean {
        Logger.info("Checking if map should be imported")
        
        // First check if the map is already in effect
        val deferred = CompletableDeferred<Int>()
        // Requires the proxy interface, so a binder that is not an IToBServiceProxy is handled the
        // same as no binder.
        val tobProxy = getToBService() as? IToBServiceProxy
        if (tobProxy == null) {
            Logger.error("Not bound to ToBService")
            return true // Default to importing if we can't check
        }
        
        // The CompletableDeferred turns the one-shot callback into a suspension point, so await
        // below waits until the service calls back.
        tobProxy.isMapInEffect(getMapPath().absolutePath, object : IIntCallback.Stub() {
            override fun callback(result: Int) {
                Logger.info("Map in effect callback: result = $result")
                deferred.complete(result)
            }
        }, 0)
        
        val result = deferred.await()
        // A result of 0 means the map at that path is in effect. Any other code is translated only
        // for the log and leads to an import.
        if (result != 0) {
            val errorMessage = when (result) {
                101 -> "File does not exist"
                102 -> "File decompression failed"
                103 -> "Map file is damaged"
                104 -> "Positioning tracking is turned off"
                106 -> "Error in obtaining current map information"
                107 -> "Path parameter N/A"
                1 -> "Failure"
                else -> "Unknown error code: $result"
            }
            Logger.error("Map effect check failed: $errorMessage")
            return true // Default to importing if we can't check
        }
        
        // If map is in effect, check the hash
        try {
            val hashUrl = URL("${getBaseURL()}/mapHash")
            val connection = hashUrl.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"

            // Comparison happens only on HTTP 200. Other statuses, or any exception from the
            // request or from hashing a missing local file, fall through to the final return true.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                // The body may arrive as a JSON string. For example "\"AB12\"\n" is trimmed and
                // unquoted to AB12 before comparison.
                val launcherHash = connection.inputStream.bufferedReader()
                    .use { it.readText() }
                    .trim()
                    .removeSurrounding("\"")

                Logger.info("Launcher map hash: $launcherHash")

                val currentMapPath = getMapPath().absolutePath
                val currentHash = generateMd5Hash(currentMapPath)
                Logger.info("Current map MD5 hash: $currentHash")

                // Uppercasing both sides lets the lowercase local hex match a launcher hash in
                // either case. A match is reported as importMapSuccess with empty data, so the
                // launcher sees the map as current without a download.
                return if (currentHash.uppercase() == launcherHash.uppercase()) {
                    webSocket.sendMessage("picoLBE:importMapSuccess", "")
                    false
                } else {
                    true
                }
            }
            connection.disconnect()
        } catch (e: Exception) {
            Logger.error("Error checking map hash: ${e.message}")
        }

        return true // Default to importing if the hashes could not be compared
    }

    /**
     * The isDisabled check runs before the coroutine starts, so a request is dropped outright
     * while the feature is off. Errors from importMapAsync are caught and logged.
     */
    private fun importMap(forceReimport: Boolean = false) {
        if (isDisabled) {
            return
        }
        
        Logger.info("Received import map request")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                importMapAsync(forceReimport)
            } catch (e: Exception) {
                Logger.error("Error importing map: ${e.message}")
            }
        }
    }

    private suspend fun importMapAsync(forceReimport: Boolean): Unit {
        // A forced reimport skips the in-effect and hash checks and always downloads.
        if (forceReimport) {
            Logger.info("Force reimporting map")
        } else {
            val shouldImport = shouldImportMap()
            if (!shouldImport) {
                Logger.info("Map is up to date, skipping import")
                return
            }
        }

        Logger.info("Importing map")
            val url = URL("${getBaseURL()}/map")
        Logger.info("Import map URL: $url")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"

            val responseCode = connection.responseCode
        Logger.info("Import map response code: $responseCode")

        // Any non-200 status ends the import silently apart from the logged code. The launcher
        // gets no failure message in that case.
        if (responseCode == HttpURLConnection.HTTP_OK) {
                val mapFile = getMapPath()

                // Download and save the map
                connection.inputStream.use { input ->
                    FileOutputStream(mapFile).use { output ->
                        input.copyTo(output)
                    }
                }

            Logger.info("Map imported and saved successfully to ${mapFile.absolutePath}")

            val tobProxy = getToBService() as? IToBServiceProxy
            if (tobProxy == null) {
                Logger.error("Not bound to ToBService")
                return
            }

            try {
                // The service loads the map from the saved path. Its result codes follow the same
                // table as the in-effect check, with 0 sent as success carrying "True".
                tobProxy.importMapByPath(mapFile.absolutePath, object : IIntCallback.Stub() {
                    override fun callback(result: Int) {
                        Logger.info("Import map callback: result = $result")
                        if (result != 0) {
                            val errorMessage = when (result) {
                                101 -> "File does not exist"
                                102 -> "File decompression failed"
                                103 -> "Map file is damaged"
                                104 -> "Positioning tracking is turned off"
                                106 -> "Error in obtaining current map information"
                                107 -> "Path parameter N/A"
                                1 -> "General failure"
                                else -> "Unknown error code $result"
                            }
                            Logger.error("Failed to import map: $errorMessage")
                            webSocket.sendMessage("picoLBE:importMapFailed", errorMessage)
                        } else {
                            Logger.info("Map imported successfully")
                            webSocket.sendMessage("picoLBE:importMapSuccess", "True")
                        }
                    }
                }, 0)
            } catch (e: RemoteException) {
                Logger.error("Failed to import map: ${e.message}")
                e.printStackTrace()
            }
        } else {
            connection.disconnect()
        }
    }

    /**
     * Streams the file in 1 KB chunks so large maps are never fully held in memory. A missing file
     * makes FileInputStream throw to the caller.
     */
    private fun generateMd5Hash(filePath: String): String {
        val md = MessageDigest.getInstance("MD5")
        FileInputStream(filePath).use { file ->
            val buffer = ByteArray(1024)
            var read: Int
            while (file.read(buffer).also { read = it } != -1) {
                md.update(buffer, 0, read)
            }
        }
        val md5Bytes = md.digest()
        // Each byte becomes two lowercase hex digits, for example byte -1 gives "ff", so a 16-byte
        // MD5 yields a 32-character string.
        return md5Bytes.joinToString("") { "%02x".format(it) }
    }

    private suspend fun clearMap(): Unit {
        Logger.info("Clearing map")
        val tobProxy = getToBService() as? IToBServiceProxy
        if (tobProxy == null) {
            Logger.error("Not bound to ToBService")
            return
        }
        try {
            // Switching the large-space scene off is the clear operation. The boolean result is
            // sent as "true" or "false" in clearMapResult.
            tobProxy.pbsSwitchLargeSpaceScene(object : IBoolCallback.Stub() {
                override fun callBack(success: Boolean) {
                    Logger.info(
                        "Disable LBE mode (clear map) ${
                            if (success) "succeeded" else "failed"
                        }"
                    )
                    webSocket.sendMessage("picoLBE:clearMapResult", success.toString())
                }
            }, false, 0)
        } catch (e: RemoteException) {
            Logger.error("Failed to clear map: ${e.message}")
            e.printStackTrace()
        }
    }

    private suspend fun triggerMapCreation() {
        Logger.info("Triggering map creation")
        // Unlike clearMap, a missing binder is also reported to the launcher here as a false
        // result.
        val service = getToBService()
        if (service == null) {
            Logger.error("Not bound to ToBService")
            webSocket.sendMessage("picoLBE:triggerMapCreationResult", "false")
            return
        }
        try {
            // Passing true switches the large-space scene on, which starts map creation. The
            // service's result is forwarded as "true" or "false".
            service.pbsSwitchLargeSpaceScene(object : IBoolCallback.Stub() {
                override fun callBack(success: Boolean) {
                    Logger.info("Triggering map creation ${if (success) "succeeded" else "failed"}")
                    webSocket.sendMessage("picoLBE:triggerMapCreationResult", success.toString())
                }
            }, true, 0)
        } catch (e: RemoteException) {
            Logger.error("Failed to trigger map creation: ${e.message}")
            e.printStackTrace()
        }
    }
}

/**
 * Get the ToBService binder, binding first if needed.
 */
suspend fun getToBService(context: Context): IToBService? {
    val helper = ToBServiceHelper.getInstance()
    // Each pass returns the binder at once if it is already connected. Otherwise it asks for a
    // bind and waits 500 ms, so giving up takes about 2 seconds over four tries.
    val maxRetries = 4
    for (i in 0..<maxRetries) {
        helper.serviceBinder?.let { return it }
        Logger.info("Binding ToBService... (attempt ${i + 1}/$maxRetries)")
        try {
            // A failed bind request is logged and the loop still moves on to the next attempt, so
            // one bad attempt does not end the retries.
            helper.bindTobService(context)
            // Give the binder time to connect before retrying
            delay(500)
        } catch (e: Exception) {
            Logger.error("Failed to bind ToBService: ${e.message}")
        }
    }
    Logger.error("Failed to bind ToBService after $maxRetries attempts")
    return null
}
