/*
 * Stand-in for the headset's ToB system service (a device's system service, not rebuilt here).
 * It is bound for the intent ToBServiceHelper uses and keeps what it is told: common messages
 * merge their arguments into one state and answer with it plus key_result_code 0, so a getter
 * returns what its setter stored. Callbacks it is handed are answered (true, or 0). Device info
 * and controller batteries are the values the run gives. Methods it has no use for return
 * defaults.
 */
package stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import com.prilevik.tobservice.enums.PBS_SystemInfoEnum
import com.prilevik.tobservice.interfaces.IBoolCallback
import com.prilevik.tobservice.interfaces.IBundleCallback
import com.prilevik.tobservice.interfaces.IIntCallback
import com.prilevik.tobservice.interfaces.IToBService
import java.io.File
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

class ToBServiceStandIn(
    private val deviceInfo: Map<PBS_SystemInfoEnum, String>,
    private val controllerBattery: IntArray,
) {
    /** The merged arguments of every common message so far. */
    val state = Bundle()

    /** Each call in order: the method's name, and for common messages its type after a space. */
    val calls = CopyOnWriteArrayList<String>()

    val binder: IBinder = Binder()

    private val service = Proxy.newProxyInstance(
        IToBService::class.java.classLoader, arrayOf(IToBService::class.java),
    ) { _, method, args -> answer(method, args ?: emptyArray()) } as IToBService

    init {
        (binder as Binder).attachInterface(service, IToBService.Stub.DESCRIPTOR)
    }

    /** Makes bindService for the ToB service's intent connect to this stand-in. */
    fun bindInto(app: Application) = bind(app, binder)

    private fun answer(method: Method, args: Array<Any?>): Any? {
        calls += if (method.name.startsWith("pbsCommonMessage")) "${method.name} ${args[0]}" else method.name
        return when (method.name) {
            "asBinder" -> binder
            "pbsCommonMessageLocked" -> message(args[0] as String, args[1] as Bundle?)
            "pbsCommonMessageAsync" -> {
                (args[2] as IBundleCallback).callBack(message(args[0] as String, args[1] as Bundle?))
                true
            }
            "pbsStateGetDeviceInfo" -> deviceInfo[args[0]]
            "pbsGetControllerBattery" -> controllerBattery
            "pbsExportMaps" -> {
                File(EXPORT_DIR).apply { mkdirs() }
                    .resolve("map_${System.currentTimeMillis()}.zip").writeText("map exported by the ToB stand-in\n")
                (args[0] as IBoolCallback).callBack(true)
                null
            }
            else -> {
                args.forEach {
                    if (it is IBoolCallback) it.callBack(true)
                    if (it is IIntCallback) it.callback(0)
                }
                val type = method.returnType
                if (type.isPrimitive && type != Void.TYPE) java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0) else null
            }
        }
    }

    private fun message(type: String, args: Bundle?): Bundle {
        args?.let { state.putAll(it) }
        args?.getBinder("callback")?.let { IIntCallback.Stub.asInterface(it)?.callback(0) }
        val code = when (type) {
            "method://map_is_effect", "method://import_map" ->
                if (File(args?.getString("map_path").orEmpty()).exists()) 0 else 101
            else -> 0
        }
        return Bundle(state).apply { putInt("key_result_code", code) }
    }

    companion object {
        /** Where pbsExportMaps writes, and where the launcher's upload looks. */
        const val EXPORT_DIR = "/sdcard/Maps/export"

        /** Makes bindService for the ToB service's intent connect to the binder. */
        fun bind(app: Application, binder: IBinder) {
            val intent = Intent("com.picovr.tobservice.ToBService").setPackage("com.picovr.tobservice")
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, ComponentName("com.picovr.tobservice", "ToBService"), binder,
            )
        }
    }
}
