/*
 * Exercises ConfigManager against files in TestSupport.configDir(): "Config.json", its ".bak"
 * backup and "deviceId". The tests show that updateServerInfo writes both copies and keeps
 * useFixedIp. getServerInfo falls back to the backup when the primary is broken or cleared, and it
 * fails with a specific message for each missing or invalid piece. isFixedIpEnabled reads only the
 * primary. getConnectionDetails returns the same details, or throws the same failure.
 */
package com.ixvono.launcher

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigManagerTest {
    /**
     * Resolves a name inside the config directory, the same place where setDeviceId leaves its
     * "deviceId" file.
     */
    private fun file(name: String) = File(TestSupport.configDir(), name)
    /**
     * Gives the failure's message, or null when getServerInfo succeeds.
     */
    private fun failure() = ConfigManager.getServerInfo().exceptionOrNull()?.message

    @Before
    fun setUp() = TestSupport.freshProcess()

    @Test
    fun updateThenReadGivesTheConnectionAndKeepsFixedIp() {
        ConfigManager.setDeviceId("dev-1")
        file("Config.json").writeText("""{"useFixedIp":true,"serverIp":"1.1.1.1","webSocketPort":1}""")

        // The update replaces the server IP and port but keeps the true useFixedIp flag already in
        // the file.
        assertTrue(ConfigManager.updateServerInfo("10.0.0.5", 8080).isSuccess)

        val expected = ConnectionDetails("10.0.0.5", 8080, "dev-1")
        assertEquals(expected, ConfigManager.getServerInfo().getOrThrow())
        // getConnectionDetails returns the same value as a successful getServerInfo.
        assertEquals(expected, getConnectionDetails())
        assertTrue(ConfigManager.isFixedIpEnabled())
    }

    @Test
    fun getServerInfoFailures() {
        ConfigManager.setDeviceId("dev-1")
        // With no Config.json, the same message comes both as a failed Result and as a thrown
        // exception.
        assertEquals("Config file does not exist", failure())
        val thrown = runCatching { getConnectionDetails() }.exceptionOrNull()
        assertEquals("Config file does not exist", thrown?.message)

        // A broken primary with an empty backup leaves nothing readable, which gives the combined
        // message.
        file("Config.json").writeText("{broken")
        file("Config.json.bak").writeText("")
        assertEquals("Config file and backup are missing or corrupt", failure())

        // A config without webSocketPort fails; only the failure itself is checked, not its
        // message.
        file("Config.json").writeText("""{"serverIp":"10.0.0.5"}""")
        assertTrue(ConfigManager.getServerInfo().isFailure)

        // An empty serverIp is rejected even though a port is present.
        file("Config.json").writeText("""{"serverIp":"","webSocketPort":8080}""")
        assertEquals("Invalid server IP", failure())

        file("Config.json").writeText("""{"serverIp":"10.0.0.5","webSocketPort":8080}""")
        // The config is valid here, so the failure comes only from the missing deviceId file.
        file("deviceId").delete()
        assertEquals("Device ID file does not exist", failure())
    }

    @Test
    fun backupIsUsedWhenThePrimaryIsCorruptOrCleared() {
        ConfigManager.setDeviceId("dev-1")
        ConfigManager.updateServerInfo("10.0.0.5", 8080)
        val expected = ConnectionDetails("10.0.0.5", 8080, "dev-1")

        // updateServerInfo also wrote the backup, so a corrupt primary still yields the stored
        // details.
        file("Config.json").writeText("{broken")
        assertEquals(expected, ConfigManager.getServerInfo().getOrThrow())

        // clearConfig removes only the primary; the backup survives and getServerInfo reads it.
        assertTrue(ConfigManager.clearConfig().isSuccess)
        assertFalse(ConfigManager.configFileExists())
        assertEquals(expected, ConfigManager.getServerInfo().getOrThrow())
    }

    @Test
    fun fixedIpIsReadFromThePrimaryOnly() {
        // A backup with useFixedIp true does not count: the flag comes only from the primary.
        file("Config.json.bak").writeText("""{"useFixedIp":true}""")
        assertFalse(ConfigManager.isFixedIpEnabled())

        // A primary that fails to parse reads as false, not as an error.
        file("Config.json").writeText("{broken")
        assertFalse(ConfigManager.isFixedIpEnabled())

        file("Config.json").writeText("""{"useFixedIp":true}""")
        assertTrue(ConfigManager.isFixedIpEnabled())
    }
}
