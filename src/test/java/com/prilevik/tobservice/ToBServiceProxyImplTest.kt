/*
 * Tests ToBServiceProxyImpl against a reflection proxy of IToBService. The proxy records every
 * call in calls and answers through answer, which reply and failing replace. The typed pbs methods
 * are checked generically by reflection: arguments and results must pass unchanged, and a
 * RemoteException must reach the caller. The higher-level helpers are checked from tables: the
 * action and Bundle keys each one sends, and what it returns or delivers for a result code, an
 * empty reply and a RemoteException.
 */
package com.prilevik.tobservice

import android.os.Bundle
import android.os.RemoteException
import com.prilevik.tobservice.impl.ToBServiceProxyImpl
import com.prilevik.tobservice.interfaces.IBundleCallback
import com.prilevik.tobservice.interfaces.IIntCallback
import com.prilevik.tobservice.interfaces.ISystemUpdateCallback
import com.prilevik.tobservice.interfaces.IToBService
import com.prilevik.tobservice.model.OffLineSystemUpdateConfig
import com.prilevik.tobservice.model.Point3D
import com.prilevik.tobservice.model.SystemPermission
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.function.Consumer
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToBServiceProxyImplTest {
    /** Each call the service got: its method name and arguments. */
    private val calls = mutableListOf<Pair<String, List<Any?>>>()
    /**
     * By default every call returns null.
     */
    private var answer: (String, Array<Any?>) -> Any? = { _, _ -> null }
    /**
     * Methods without parameters get null args; an empty array stands in, so every recorded call
     * has a list.
     */
    private val service = Proxy.newProxyInstance(IToBService::class.java.classLoader, arrayOf(IToBService::class.java)) { _, method, args ->
        (args ?: emptyArray()).let { calls += method.name to it.toList(); answer(method.name, it) }
    } as IToBService
    private val proxy = ToBServiceProxyImpl(service)

    /** Common messages get this reply; an async one gets it through its callback. */
    private fun reply(bundle: Bundle?) {
        // pbsCommonMessageAsync takes its callback as the third argument; the stub calls it at
        // once and returns true.
        answer = { name, args ->
            if (name != "pbsCommonMessageAsync") bundle else { (args[2] as IBundleCallback).callBack(bundle); true }
        }
    }

    private fun failing() {
        answer = { _, _ -> throw RemoteException("service died") }
    }

    /**
     * A reply whose key_result_code holds the given int, which the proxy returns or delivers as
     * the call's code.
     */
    private fun code(code: Int) = Bundle().apply { putInt("key_result_code", code) }

    /** The last common message sent: its action and its Bundle as a map. */
    private fun sent() = calls.last().second.let { it[0] to (it[1] as Bundle?)?.toMap() }

    @Suppress("DEPRECATION")
    private fun Bundle.toMap() = keySet().associateWith { get(it) }

    /** A value of the type that differs with n, so swapped arguments show. */
    private fun sample(type: Class<*>, n: Int): Any? = when {
        // Numbers are offset from n, so parameter 0 gets 10 rather than 0; for example an int at
        // index 2 gets 12.
        type == Int::class.javaPrimitiveType -> n + 10
        type == Long::class.javaPrimitiveType -> n + 100L
        type == Float::class.javaPrimitiveType -> n + 0.5f
        type == Boolean::class.javaPrimitiveType -> n % 2 == 0
        type == String::class.java -> "arg$n"
        // Picks constant n modulo the constant count, or null for an enum with no constants.
        type.isEnum -> type.enumConstants.let { if (it.isEmpty()) null else it[n % it.size] }
        // An array of length n, so arrays at different positions differ.
        type.isArray -> java.lang.reflect.Array.newInstance(type.componentType, n)
        // The interface proxy answers equals by identity, so the recorded argument equals only the
        // same instance; its other calls return null.
        type.isInterface -> Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, m, a -> if (m.name == "equals") self === a[0] else null }
        else -> null
    }

    /**
     * The interface's own methods whose names start with pbs.
     */
    private val typedCalls = IToBService::class.java.declaredMethods.filter { it.name.startsWith("pbs") }

    private fun argsFor(method: Method) = method.parameterTypes.mapIndexed { i, type -> sample(type, i) }

    @Test
    fun everyTypedCallIsForwardedUnchangedWithItsResult() {
        for (method in typedCalls) {
            val args = argsFor(method)
            // void and other unlisted return types give null, so only the call itself is checked
            // for them.
            val result = sample(method.returnType, 7)
            calls.clear()
            answer = { _, _ -> result }

            assertEquals(method.name, result, method.invoke(proxy, *args.toTypedArray()))
            // Exactly one forwarded call, with the same arguments in the same order.
            assertEquals(listOf(method.name to args), calls)
        }
    }

    @Test
    fun aRemoteExceptionFromATypedCallReachesTheCaller() {
        failing()
        for (method in typedCalls) {
            val args = argsFor(method).toTypedArray()
            // Method.invoke wraps what the target throws, so the target exception shows the proxy
            // passed the RemoteException on without wrapping or catching it.
            val thrown = assertThrows(InvocationTargetException::class.java) { method.invoke(proxy, *args) }
            assertEquals(method.name, "service died", (thrown.targetException as RemoteException).message)
        }
    }

    /**
     * fallback is what the call returns when the reply has no code or the service throws.
     */
    private class Message(val action: String, val keys: Map<String, Any?>, val fallback: Int, val call: () -> Int)

    @Test
    fun messageCallsSendTheirActionAndKeysAndReturnTheCodeOrTheirFallback() {
        val update = object : ISystemUpdateCallback.Stub() {}
        val ota = OffLineSystemUpdateConfig().apply { otaFilePath = "/sdcard/ota.zip" }
        /**
         * Builds the common_setting keys; all values here are strings, such as "1".
         */
        fun setting(key: String, vararg more: Pair<String, String>) = mapOf("setting_switch_key" to key, *more)
        /**
         * setSingleEyeSource maps true to status "0", while setControllerPreferHand maps true to
         * "1". createVirtualDisplay falls back to -1 instead of 1.
         */
        val messages = listOf(
            Message("common_setting", setting("101"), 1) { proxy.startLeftControllerPair() },
            Message("common_setting", setting("106", "setting_status" to "1"), 1) { proxy.setControllerPreferHand(true) },
            Message("common_setting", setting("106", "setting_status" to "0"), 1) { proxy.setControllerPreferHand(false) },
            Message("common_setting", setting("117", "setting_status" to "0"), 1) { proxy.setSingleEyeSource(true) },
            Message("common_setting", setting("117", "setting_status" to "1"), 1) { proxy.setSingleEyeSource(false) },
            Message("common_setting", setting("122", "width" to "1920", "height" to "1080"), 1) { proxy.setScreenResolution(1920, 1080) },
            Message("open_timing_startup", mapOf("hour" to 7, "minute" to 30, "power" to 1, "hour2" to 22, "minute2" to 15), 1) {
                proxy.openTimingStartup(7, 30, 1, 22, 15)
            },
            Message("OPEN_TIMING_SHUTDOWN_TWO", mapOf("hour" to 23, "minute" to 0, "repeat" to 2), 1) { proxy.openTimingShutdown(23, 0, 2) },
            Message("close_timing_startup", emptyMap(), 1) { proxy.closeTimingStartup() },
            Message("SET_SYSTEM_DATE", mapOf("year" to 2024, "month" to 5, "day" to 17), 1) { proxy.setSystemDate(2024, 5, 17) },
            Message("SET_SYSTEM_TIME", mapOf("hour" to 13, "minute" to 5, "second" to 0), 1) { proxy.setSystemTime(13, 5, 0) },
            Message("set_floor_height", mapOf("floot_height" to 1.5f), 1) { proxy.setFloorHeight(1.5f) },
            Message("offline_system_update", mapOf("otaFilePath" to "/sdcard/ota.zip", "system_update_callback" to update), 1) {
                proxy.offlineSystemUpdate(ota, update)
            },
            Message(
                "MULTI_DISPLAY_CREATE_DISPLAY",
                mapOf("displayHandle" to null, "displayName" to "cast", "surface" to null, "width" to 1280, "height" to 720, "densityDpi" to 320, "flags" to 4),
                -1,
            ) { proxy.createVirtualDisplay(null, "cast", null, 1280, 720, 320, 4) },
        )
        for (m in messages) {
            // Code 3 passes through, and the keys sent are checked on this first call.
            reply(code(3))
            assertEquals(m.action, 3, m.call())
            assertEquals(m.action to m.keys, sent())
            reply(Bundle())
            assertEquals(m.action, m.fallback, m.call())
            // A RemoteException also yields the fallback instead of reaching the caller.
            failing()
            assertEquals(m.action, m.fallback, m.call())
        }
    }

    private class Getter(val action: String, val reply: Bundle, val value: Any?, val fallback: Any?, val call: () -> Any?)

    @Test
    fun valueGettersReadTheirKeyAndGiveZeroOrNullOnFailure() {
        /**
         * "floot_height" is the key as the proxy reads and writes it.
         */
        val getters = listOf(
            Getter("get_floor_height", Bundle().apply { putFloat("floot_height", 1.6f) }, 1.6f, 0f) { proxy.floorHeight },
            Getter("GET_VIRTUAL_ENV", Bundle().apply { putString("virtual_env_path", "/sdcard/env") }, "/sdcard/env", null) {
                proxy.virtualEnvironment
            },
        )
        for (g in getters) {
            reply(g.reply)
            assertEquals(g.value, g.call())
            // Getters send their action with an empty Bundle.
            assertEquals(g.action to emptyMap<String, Any?>(), sent())
            // An empty reply and a failing service each give 0f or null.
            reply(Bundle())
            assertEquals(g.fallback, g.call())
            failing()
            assertEquals(g.fallback, g.call())
        }
    }

    /**
     * missing is the value delivered when the reply has no code; rethrows tells whether a
     * RemoteException reaches the caller.
     */
    private class Async(val action: String, val keys: Map<String, Any?>, val missing: Int, val rethrows: Boolean, val call: (Consumer<Int>) -> Unit)

    @Test
    fun asyncCallsDeliverTheCodeOrTheirFallbackToTheCallback() {
        /**
         * Adapts a Consumer to the IIntCallback the map methods take.
         */
        fun intCallback(done: Consumer<Int>) = object : IIntCallback.Stub() {
            override fun callback(result: Int) = done.accept(result)
        }
        val camera = SystemPermission().apply { permission = "android.permission.CAMERA" }
        val asyncs = listOf(
            Async("method://map_is_effect", mapOf("map_path" to "/maps/a.zip"), 0, false) { proxy.isMapInEffect("/maps/a.zip", intCallback(it), 0) },
            Async("method://import_map", mapOf("map_path" to "/maps/a.zip"), 0, false) { proxy.importMapByPath("/maps/a.zip", intCallback(it), 0) },
            Async("APP_COPYRIGHT_VERIFY", mapOf("package_name" to "com.example"), 1, false) { proxy.appCopyrightVerify("com.example", it) },
            Async("method://request_system_permission", mapOf("permission" to camera.permission, "switch" to "ON"), 1, true) {
                proxy.pbsRequestSystemPermissionAsync(camera, true, it)
            },
        )
        for (a in asyncs) {
            val delivered = mutableListOf<Int>()
            reply(code(3))
            a.call { delivered += it }
            assertEquals(a.action to a.keys, sent())
            reply(Bundle())
            a.call { delivered += it }
            failing()
            // When the service fails, no value is delivered: the list below holds only the code 3
            // and the missing value.
            val failure = runCatching { a.call { delivered += it } }.exceptionOrNull()
            // Of these four calls, only pbsRequestSystemPermissionAsync lets the RemoteException
            // through.
            assertEquals(a.action, a.rethrows, failure is RemoteException)
            assertEquals(a.action, listOf(3, a.missing), delivered)
        }

        val delivered = mutableListOf<Int>()
        /**
         * A non-numeric code is delivered as 1, and passing false sends "OFF".
         */
        reply(Bundle().apply { putString("key_result_code", "granted") })
        proxy.pbsRequestSystemPermissionAsync(camera, false, { delivered += it })
        assertEquals("OFF", sent().second!!["switch"])
        assertEquals(listOf(1), delivered)
    }

    @Test
    fun serviceVersionIsReadBackOrDefaultedAndItsRemoteExceptionRethrown() {
        reply(Bundle().apply { putString("version", "2.3.1") })
        assertEquals("2.3.1", proxy.pbsGetServiceVersionLocked().version)
        assertEquals("method://get_service_version" to emptyMap<String, Any?>(), sent())

        reply(code(0))
        // A reply without a version still gives a result object, whose version is null.
        assertNull(proxy.pbsGetServiceVersionLocked().version)

        failing()
        // Unlike the message calls, this one rethrows instead of defaulting.
        assertThrows(RemoteException::class.java) { proxy.pbsGetServiceVersionLocked() }
    }

    @Test
    fun offlineSystemUpdateWithoutAnOtaPathFailsWithoutContactingTheService() {
        val update = object : ISystemUpdateCallback.Stub() {}
        // A null or empty OTA path, or a null config, returns 1; calls staying empty proves the
        // service was never called.
        for (path in listOf(null, "")) {
            assertEquals(1, proxy.offlineSystemUpdate(OffLineSystemUpdateConfig().apply { otaFilePath = path }, update))
        }
        assertEquals(1, proxy.offlineSystemUpdate(null, update))
        assertTrue(calls.isEmpty())
    }

    @Test
    fun largeSpaceQuickModeBoundaryIsReadOnlyWhileTheModeIsOn() {
        fun status(on: Boolean) = Bundle().apply {
            putBoolean("status", on); putInt("boundary_length", 8); putInt("boundary_width", 6); putInt("origin_type", 2)
        }
        reply(status(true))
        assertEquals(listOf(true, 8, 6, 2), proxy.largeSpaceQuickModeInfo.let { listOf(it.status, it.length, it.width, it.originType) })
        // This action is sent with a null Bundle rather than an empty one.
        assertEquals("get_large_space_quick_mode_status" to null, sent())

        reply(status(false))
        // While the mode is off, length, width and origin type read as 0 even though the reply
        // holds 8, 6 and 2.
        assertEquals(listOf(false, 0, 0, 0), proxy.largeSpaceQuickModeInfo.let { listOf(it.status, it.length, it.width, it.originType) })

        failing()
        // A RemoteException gives a null info object.
        assertNull(proxy.largeSpaceQuickModeInfo)
    }

    /** A Point3D of a class the bounds reader does not expect. */
    private class OtherPoint : Point3D(0f, 0f, 0f)

    @Test
    fun largeSpaceBoundsAreReadOnlyFromAGzipSerializedPoint3DArray() {
        /**
         * The value is Java-serialized into a gzip stream, the form the bounds reader takes from
         * the "value" byte array.
         */
        fun gzipped(value: Any) = ByteArrayOutputStream().also { out ->
            ObjectOutputStream(GZIPOutputStream(out)).use { it.writeObject(value) }
        }.toByteArray()
        fun boundsFor(value: Any?): Array<Point3D>? {
            reply(Bundle().apply { if (value != null) putByteArray("value", gzipped(value)) })
            return proxy.largeSpaceBoundsInfo
        }

        val bounds = boundsFor(arrayOf(Point3D(1f, 0f, 2f), Point3D(-1f, 0f, 2f)))
        assertEquals(listOf(listOf(1f, 0f, 2f), listOf(-1f, 0f, 2f)), bounds!!.map { listOf(it.x, it.y, it.z) })
        assertEquals("get_large_space_bounds_info" to emptyMap<String, Any?>(), sent())

        /**
         * A string, a single point, an ArrayList, an array holding a Point3D subclass and a
         * missing value all give null.
         */
        for (other in listOf("bounds", Point3D(0f, 0f, 0f), arrayListOf(Point3D(0f, 0f, 0f)), arrayOf<Point3D>(OtherPoint()), null)) {
            assertNull(other.toString(), boundsFor(other))
        }
        failing()
        /**
         * A RemoteException also gives null.
         */
        assertNull(proxy.largeSpaceBoundsInfo)
    }
}
