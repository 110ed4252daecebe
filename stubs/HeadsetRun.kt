/*
 * The start. Android is the launcher's host, and Robolectric stands for it: this run plays the
 * device's part and no more. It is a PICO headset with com.Pixnami.WaitingRoom and the games named
 * in headset.games installed, and the ToB stand-in for the bind; it provisions headset.deviceId
 * through ConfigManager.setDeviceId, delivers BOOT_COMPLETED to BootReceiver, creates the
 * BackgroundService that the receiver started, and keeps the main looper going for headset.seconds,
 * printing the log and each app launched. Discovery goes to 127.0.0.1 (see pom.xml). Not part of
 * the default test run:
 *   mvn test -Dtest=HeadsetRun -Dheadset.seconds=120 -Dheadset.games=com.example.game
 */
package stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.ixvono.launcher.BackgroundService
import com.ixvono.launcher.BootReceiver
import com.ixvono.launcher.ConfigManager
import com.prilevik.tobservice.enums.PBS_SystemInfoEnum
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HeadsetRun {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val games = System.getProperty("headset.games", "").split(",").filter { it.isNotBlank() }
        ShadowBuild.setManufacturer("PICO")
        (games + "com.Pixnami.WaitingRoom").forEach { installApp(app, it) }
        ToBServiceStandIn(
            mapOf(
                PBS_SystemInfoEnum.ELECTRIC_QUANTITY to System.getProperty("headset.battery", "85"),
                PBS_SystemInfoEnum.CHARGING_STATUS to System.getProperty("headset.charging", "2"),
                PBS_SystemInfoEnum.PUI_VERSION to System.getProperty("headset.pui", "5.12.0"),
            ),
            System.getProperty("headset.controllers", "4,5").split(",").map { it.trim().toInt() }.toIntArray(),
        ).bindInto(app)
        ConfigManager.setDeviceId(System.getProperty("headset.deviceId", "headset-1"))

        val service = boot(app)
        val end = System.currentTimeMillis() + System.getProperty("headset.seconds", "60").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            pumpMainLooper()
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("APP LAUNCHED: ${it.`package`}") }
        }
        service.onDestroy()
    }

    companion object {
        /** Installs a package with a launcher activity, so it has a launch intent. */
        fun installApp(app: Application, packageName: String) {
            val activity = ComponentName(packageName, "$packageName.MainActivity")
            shadowOf(app.packageManager).addActivityIfNotPresent(activity)
            shadowOf(app.packageManager).addIntentFilterForActivity(
                activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
            )
        }

        /** Delivers BOOT_COMPLETED and creates the service that BootReceiver started. */
        fun boot(app: Application): BackgroundService {
            BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
            val started = shadowOf(app).nextStartedService
            return Robolectric.buildService(BackgroundService::class.java, started).create().get()
        }

        /** Runs what is due on the main looper, letting 100 ms pass on its clock and the wall clock. */
        fun pumpMainLooper() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }
}
