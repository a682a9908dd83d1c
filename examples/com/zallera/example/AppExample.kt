/*
 * The app example: starts the real MainActivity under Robolectric, plays the Dart side through the
 * Flutter stand-in's messenger and does what Android and the devices would do, as a script says,
 * one action a line (see README). Every result, error and event is printed as it arrives.
 *
 *   mvn -q test-compile exec:java@app -Dscript=examples/app.script
 */
package com.zallera.example

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import com.zallera.appcar.MainActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import meshdevice.Air
import meshdevice.MeshDevice
import meshdevice.MeshGattShadow
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import kotlin.system.exitProcess

/** The Dart side and the host of the app: OUT takes each line that the example prints. */
class AppHost(private val out: (String) -> Unit) {
    /**
     * Robolectric's setup() runs the activity through create, start and resume, so its Flutter
     * engine already exists when the messenger is read on the next line.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Every method call, event-stream subscription and Dart-side handler of this host goes through
     * this one messenger of the activity's engine.
     */
    private val messenger = activity.getFlutterEngine().dartExecutor.binaryMessenger

    /**
     * Air.devices is cleared first so that no device put in range by an earlier host is still
     * there. The four streams are subscribed before any script line runs.
     */
    init {
        Air.devices.clear()
        Air.log = { out("device $it") }
        out("started ${activity.javaClass.simpleName}")
        // Each stream listens on "perfect_mesh_sdk/" plus its name. Every event prints as one
        // line, for example "event connectStatus: success" or "event sequenceNumber: 2000".
        for (stream in listOf("receiveMessage", "connectStatus", "sequenceNumber", "addProxyFilter")) {
            messenger.listen("perfect_mesh_sdk/$stream", object : EventChannel.EventSink {
                override fun success(event: Any?) = out("event $stream: $event")
                override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) = out("event $stream error: $errorCode $errorMessage")
                override fun endOfStream() = out("event $stream: end")
            })
        }
        // Prints only the method name that the app invokes on this channel, such as
        // onPermissionsGranted; the reply handle is not used.
        messenger.setDartHandler("mesh_permission_channel") { call, _ -> out("dart mesh_permission_channel: ${call.method}") }
    }

    /**
     * Invokes METHOD on CHANNEL and prints one line per outcome: "result", "error" or
     * "notImplemented", then the method name. For example, back prints "result backDesktop: true".
     */
    fun call(channel: String, method: String, arguments: Any?) = messenger.invokeMethod(channel, method, arguments, object : MethodChannel.Result {
        override fun success(result: Any?) = out("result $method: $result")
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) = out("error $method: $errorCode $errorMessage")
        override fun notImplemented() = out("notImplemented $method")
    })

    /** Runs one line of a script. */
    fun run(line: String) {
        // Splits at the first run of whitespace, giving the action and the rest. "call initMesh
        // {...}" gives "call" and "initMesh {...}". A blank line gives [""], so rest is "".
        val words = line.trim().split(Regex("\\s+"), limit = 2)
        val rest = words.getOrElse(1) { "" }
        // A lone "#" matches the first branch. Words such as "#note" fall to else and are skipped
        // silently. For report, the rest is split on single spaces into a name and a hex string,
        // and first() throws if no device has that name. For call, an optional JSON object after
        // the method name is turned into maps and lists.
        when (words[0]) {
            "", "#" -> return
            "call" -> rest.split(Regex("\\s+"), limit = 2).let { call("perfect_mesh_sdk", it[0], it.getOrNull(1)?.let { json -> toJava(JSONObject(json)) }) }
            "back" -> call("android/back/desktop", "backDesktop", null)
            "bluetooth" -> shadowOf(Air.adapter).setEnabled(rest == "on")
            "grant", "deny" -> answerPermissions(words[0] == "grant")
            "device" -> Air.put(device(rest))
            "report" -> rest.split(" ").let { (name, hex) -> Air.devices.first { it.name == name }.report(hex) }
            "drop" -> Air.drop(rest)
            "wait" -> Air.pass(rest.toLong())
            else -> if (!words[0].startsWith("#")) out("unknown action: $line")
        }
        // Every line ends with Air.pass(0), blank and comment lines included. This is the same
        // call that the wait action makes with its own count.
        Air.pass(0)
    }

    /** Answers the app's pending permission request as the system dialog would. */
    private fun answerPermissions(grant: Boolean) {
        // If the activity has asked for nothing, this prints "no permission request" and returns.
        // out returns Unit, which is why it can stand after the elvis.
        val request = shadowOf(activity).lastRequestedPermission ?: return out("no permission request")
        // The dialog is closed: the activity may ask again.
        Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest").apply { isAccessible = true }.setBoolean(activity, false)
        // Only a grant changes the application's permissions. On deny they stay as they were, and
        // only the result below reports the denial.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        val answer = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Answers with the request's own code and permissions and one identical answer per
        // permission. Granting the two BLUETOOTH permissions gives [GRANTED, GRANTED].
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { answer })
    }

    companion object {
        /**
         * Tests and SdkCaller grant these two arrays, and compare them with the permissions the
         * activity requested.
         */
        val BLUETOOTH = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val LOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

        /** NAME key=value...: mac, uuid (else made from the MAC), unicast, net and app key (hex), iv, auth, elements, groups (hex, comma-separated), kind, attribute values as a0003=text. */
        fun device(spec: String): MeshDevice {
            // words[0] is the device name. A duplicate key keeps its last value. A word without
            // "=" becomes both key and value, because substringBefore and substringAfter return
            // the whole string when the delimiter is missing.
            val words = spec.split(Regex("\\s+"))
            val args = words.drop(1).associate { it.substringBefore("=") to it.substringAfter("=") }
            // mac is the one required key: getValue throws NoSuchElementException without it.
            val mac = args.getValue("mac")
            val device = MeshDevice(words[0], mac, args["uuid"]?.let { java.util.UUID.fromString(it) } ?: MeshDevice.uuidFor(mac), args["kind"] ?: "node")
            // unicast is read as hex: "unicast=2" gives 2, "unicast=10" gives 16.
            args["unicast"]?.let { device.unicast = it.toInt(16) }
            args["net"]?.let { device.netKey = hex(it) }
            args["app"]?.let { device.appKeys += hex(it) }
            args["iv"]?.let { device.ivIndex = it.toInt() }
            // copyOf(16) zero-pads a short value and cuts a long one. Four hex bytes gain twelve
            // zero bytes.
            args["auth"]?.let { device.authValue = hex(it).copyOf(16) }
            args["elements"]?.let { device.elements = it.toInt() }
            // Each group is hex, so "groups=C000" gives 0xC000. It is added both to groups and to
            // factoryGroups.
            args["groups"]?.split(",")?.map { it.toInt(16) }?.let { device.groups += it; device.factoryGroups += it }
            // Only keys that are exactly "a" plus four hex digits count. "a0003=ab_cd" stores the
            // bytes of "ab cd" under type 3.
            args.filterKeys { it.matches(Regex("a[0-9A-Fa-f]{4}")) }.forEach { (key, value) -> device.attributes[key.substring(1).toInt(16)] = value.replace('_', ' ').toByteArray() }
            return device
        }

        fun hex(text: String) = no.nordicsemi.android.mesh.utils.MeshParserUtils.toByteArray(text)

        /**
         * Converts recursively: JSONObject becomes a Map in keys() order, JSONArray becomes a
         * List, and JSONObject.NULL becomes null. {"a":[1,null]} becomes {a=[1, null]}.
         */
        fun toJava(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { toJava(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { toJava(value.get(it)) }
            JSONObject.NULL -> null
            else -> value
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MeshGattShadow::class])
class AppExample {
    @Test
    fun run() {
        val host = AppHost { println(it) }
        // The script path comes from the example.input property. Non-blank lines not starting with
        // "#" are echoed with "> ", but every line, echoed or not, is passed to host.run.
        File(System.getProperty("example.input")).forEachLine { line ->
            if (line.isNotBlank() && !line.startsWith("#")) println("> $line")
            host.run(line)
        }
    }
}

fun main(args: Array<String>) {
    // args[0] is required: without it this throws before any test runs.
    System.setProperty("example.input", args[0])
    val result = JUnitCore().run(AppExample::class.java)
    result.failures.forEach { println(it.trace) }
    // The exit code is 0 only when the JUnit run has no failures; each failure's trace is printed
    // first.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
