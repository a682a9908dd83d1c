package com.zallera.sdk

import com.zallera.example.AppHost
import meshdevice.Air
import meshdevice.MeshDevice
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val NET = "7DD7364CD842AD18C17C2B820C84C3D6"
const val APP = "63964771734FBD76E3B40519D1D94A48"
const val MAC_A = "AA:BB:CC:DD:EE:01"
const val MAC_B = "AA:BB:CC:DD:EE:02"

fun uuidOf(mac: String) = MeshDevice.uuidFor(mac).toString().uppercase()

/** The app as MainActivity starts it, with the Dart side of the example; LINES holds all it printed. */
class AppFixture {
    val lines = mutableListOf<String>()
    val host = AppHost { lines += it }

    fun run(vararg script: String) = script.forEach(host::run)

    /** The lines printed by SCRIPT. */
    fun after(vararg script: String): List<String> {
        val from = lines.size
        run(*script)
        return lines.subList(from, lines.size).toList()
    }

    /** initMesh, then importMesh of a network with nodes A (address 2) and B (address 4). */
    fun importNetwork(sequence: Int = 1000, ivIndex: Int = 3) {
        val nodes = JSONArray()
        for ((mac, address) in listOf(MAC_A to "2", MAC_B to "4")) {
            nodes.put(JSONObject().put("deviceUUID", uuidOf(mac)).put("unicastAddress", address).put("deviceKey", APP)
                .put("appKeys", JSONArray().put(JSONObject().put("key", APP).put("netKey", NET))))
        }
        val mesh = JSONObject().put("netKeys", JSONArray().put(JSONObject().put("key", NET).put("appKeys", JSONArray().put(APP)).put("IVIndex", ivIndex)))
            .put("nodes", nodes)
        val args = JSONObject().put("jsonMesh", mesh.toString()).put("netKey", NET).put("appKey", APP)
            .put("sequenceNumber", sequence).put("unicastAddress", 1).put("ivIndex", ivIndex)
        run("call initMesh {\"companyIdentifierHex\":\"0922\"}", "call receiveMessage", "call importMesh $args")
    }

    /** Bluetooth on and granted, A and B of the network in range, connected through the first one found. */
    fun connect(vararg more: String) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*AppHost.BLUETOOTH, *AppHost.LOCATION)
        run("bluetooth on", *more, "device A mac=$MAC_A unicast=2 net=$NET app=$APP groups=C000", "device B mac=$MAC_B unicast=4 net=$NET app=$APP",
            "call connectState", "call startScan", "wait 1000")
    }

    fun device(name: String) = Air.devices.first { it.name == name }
}
