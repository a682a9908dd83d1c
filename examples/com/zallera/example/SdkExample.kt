/*
 * The SDK example: MXMesh and MeshSDK used as a library, on device stand-ins under Robolectric,
 * with the keys, nodes, attributes and devices to provision from a JSON file (examples/sdk.json).
 * Each call's result is printed as it arrives.
 *
 *   mvn -q test-compile exec:java@sdk -Dinput=examples/sdk.json
 */
package com.zallera.example

import com.belderix.sdk.mesh.MXMesh
import com.belderix.sdk.mesh.bean.ExtendedBluetoothDevice
import com.belderix.sdk.mesh.bean.MeshState
import com.belderix.sdk.mesh.callback.scan.ScanProvisioningListener
import com.belderix.sdk.mesh.callback.scan.ScanProxyListener
import com.zallera.sdk.MeshSDK
import meshdevice.Air
import meshdevice.MeshDevice
import meshdevice.MeshGattShadow
import no.nordicsemi.android.mesh.utils.AuthenticationOOBMethods
import no.nordicsemi.android.mesh.utils.MeshParserUtils.bytesToHex
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.UUID
import kotlin.system.exitProcess

/** A caller of the SDK: OUT takes each line that it prints. */
class SdkCaller(private val input: JSONObject, private val out: (String) -> Unit) {
    /**
     * Both keys are read at construction; getString throws JSONException if either is missing from
     * the input.
     */
    private val net = input.getString("netKey")
    private val app = input.getString("appKey")

    /**
     * Permissions are granted and the adapter enabled before initMesh, so the later scan calls
     * find Bluetooth on and both permission sets held.
     */
    init {
        Air.devices.clear()
        Air.log = { out("device $it") }
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(*AppHost.BLUETOOTH, *AppHost.LOCATION)
        shadowOf(Air.adapter).setEnabled(true)
        MXMesh.initMesh(application, true, 0x0922)
    }

    /**
     * Byte arrays print as hex and maps print as "{key=value, ...}", with values shown
     * recursively. A map from "0001" to bytes 01 02 prints as {0001=0102}.
     */
    private fun show(value: Any?): String = when (value) {
        is ByteArray -> bytesToHex(value, false)
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        else -> value.toString()
    }

    /** A callback that prints what it is given under NAME. */
    fun print(name: String): (MeshState, Map<String, Any>?) -> Unit = { state, map -> out("$name: $state${map?.let { " " + show(it) } ?: ""}") }

    /**
     * Prints the state's enum name, such as "createNetworkKey: SUCCESS".
     */
    fun state(name: String): (MeshState) -> Unit = { out("$name: $it") }

    /**
     * 400 ms is the default wait after each single exchange; longer waits are passed where several
     * replies or a link are expected.
     */
    fun pass(millis: Long = 400) = Air.pass(millis)

    /**
     * Prints each node as a four-digit hex address and its uuid, comma-separated; address 2 prints
     * as 0002. The !! throws if getAllNode returns null.
     */
    fun nodes() = MXMesh.getAllNode()!!.joinToString { "%04X %s".format(it.unicastAddress, it.uuid) }

    /**
     * Node specs are kept in input order; commands() takes the first two as A and B.
     */
    val nodeSpecs = input.getJSONArray("nodes").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * The upper-case uuid string is the form compared with ExtendedBluetoothDevice.uuid and used
     * to look up nodes.
     */
    fun uuid(node: JSONObject) = MeshDevice.uuidFor(node.getString("mac")).toString().uppercase()

    /** Keys, and a network exported and read back. */
    fun keys() {
        // The same key pair is created twice, then a blank key is created, then a second network
        // key is created; each call prints its own state.
        MXMesh.createNetworkKey(net, app, state("createNetworkKey"))
        MXMesh.createNetworkKey(net, app, state("createNetworkKey again"))
        MXMesh.createNetworkKey(" ", null, state("createNetworkKey blank"))
        MXMesh.createNetworkKey(input.getString("strangerNetKey"), null, state("createNetworkKey second"))
        MXMesh.setCurrentNetworkKey(net)
        out("getCurrentNetworkKey: ${MXMesh.getCurrentNetworkKey()}")
        out("getNetworkKey: index ${MXMesh.getNetworkKey(net)?.keyIndex}")
        out("getApplicationKey: ${MXMesh.getApplicationKey(net)}")
        // Each imported node carries the app key string as its deviceKey too. Its address comes
        // from getInt, so here it is decimal, unlike device()'s hex.
        val nodes = JSONArray()
        for (node in nodeSpecs) {
            nodes.put(JSONObject().put("deviceUUID", uuid(node)).put("unicastAddress", node.getInt("unicast")).put("deviceKey", app)
                .put("appKeys", JSONArray().put(JSONObject().put("key", app).put("netKey", net))))
        }
        MXMesh.importMeshNetwork(JSONObject().put("nodes", nodes).toString(), state("importMeshNetwork"))
        // The network is exported, reset and imported back from the export; the nodes printed in
        // between show what the reset left.
        val exported = MXMesh.exportMeshNetwork()
        out("exportMeshNetwork: $exported")
        MXMesh.resetMeshNetwork()
        out("resetMeshNetwork: nodes ${nodes()}")
        MXMesh.importMeshNetwork(exported, state("importMeshNetwork of the export"))
        // The current key and the provisioner address are set after the second import, whose
        // network the later steps work on.
        MXMesh.setCurrentNetworkKey(net)
        MXMesh.setProvisionerUnicastAddress(input.getInt("provisionerAddress"))
        out("getApplicationKey: ${MXMesh.getApplicationKey(net)}, nodes ${nodes()}")
    }

    /** The nodes in range, and a proxy link to the first found. */
    fun connect() {
        // Every spec is put in range with its address, the network key, and the quadruples and
        // version strings as attributes 0x0003 and 0x0005. getDeviceQuadruples and
        // getDeviceVersion later read these back.
        for (node in nodeSpecs) {
            Air.put(MeshDevice(node.getString("name"), node.getString("mac"), UUID.fromString(uuid(node))).apply {
                unicast = node.getInt("unicast")
                netKey = AppHost.hex(net)
                attributes[0x0003] = node.getString("quadruples").toByteArray()
                attributes[0x0005] = node.getString("version").toByteArray()
            })
        }
        // Registered before the scan, so the connection state of the coming link is printed.
        MXMesh.setMeshConnectStateCallback(state("connection"))
        // The first result stops the scan, unsubscribes this listener and connects, so the link
        // goes to the first proxy reported.
        val listener = object : ScanProxyListener() {
            override fun onResult(extendedBluetoothDevice: ExtendedBluetoothDevice) {
                MXMesh.stopScan()
                MXMesh.unSubscribeScanDataListener(this)
                out("startScanProxy: found ${extendedBluetoothDevice.getAddress()}")
                MXMesh.connectProxy(extendedBluetoothDevice.device)
            }
        }
        MXMesh.subscribeScanDataListener(listener)
        MXMesh.startScanProxy()
        // One second is passed for the scan and the link before isConnected is read.
        pass(1000)
        out("isConnected: ${MXMesh.isConnected()}")
    }

    /** Nodes and the device commands of MeshSDK. */
    fun commands() {
        // The destructuring needs at least two node specs; any beyond two are ignored here.
        val (a, b) = nodeSpecs.map { it.getString("mac") }
        val nodeA = MXMesh.getNode(uuid(nodeSpecs[0]))!!
        out("getNode by uuid: %04X, by address: %s".format(nodeA.unicastAddress, MXMesh.getNode(nodeSpecs[1].getInt("unicast"))?.uuid))
        out("getNodeByIdentify: ${MeshSDK.getNodeByIdentify(a)?.uuid}, ${MeshSDK.getNodeByIdentify(uuid(nodeSpecs[1]))?.uuid}")
        out("getNodeByMac: ${MeshSDK.getNodeByMac(b)?.uuid}, getAddressIdByUUID: ${MeshSDK.getAddressIdByUUID(uuid(nodeSpecs[1]))}")
        MXMesh.getSupportProxyState(nodeA.uuid, print("getSupportProxyState"))
        pass()
        val wifi = input.getJSONObject("wifi")
        MeshSDK.sendWifi(a, wifi.getString("ssid"), wifi.getString("key"))
        pass()
        // Air.devices[0] is node A, because init cleared the list and connect() put the specs in
        // order. The attribute is split at NUL bytes, and the first two parts are printed. The !!
        // throws if the attribute was never written.
        out("node A holds Wi-Fi: ${String(Air.devices[0].attributes[0x1100]!!).split('\u0000').take(2)}")
        // The reply's first two bytes are the attribute type, as in transcoding(). The
        // primary-info decoder gets the bytes after them, while decodeDevicePrimaryInfoAndFeedback
        // gets the whole data.
        MeshSDK.getDeviceQuadruples(a) { state, map ->
            val data = map?.get("data") as? ByteArray
            out("getDeviceQuadruples: $state ${data?.let { String(it.copyOfRange(2, it.size)) }}")
            if (data != null) {
                out("decodeDevicePrimaryInfo: ${mutableMapOf<String, String>().also { MeshSDK.decodeDevicePrimaryInfo(data.copyOfRange(2, data.size), it) }}")
                out("decodeDevicePrimaryInfoAndFeedback: ${HashMap<String, Any>().also { MeshSDK.decodeDevicePrimaryInfoAndFeedback(data, it) }}")
            }
        }
        pass()
        MeshSDK.getDeviceVersion(b) { state, map -> out("getDeviceVersion: $state ${(map?.get("data") as? ByteArray)?.let { String(it.copyOfRange(2, it.size)) }}") }
        pass()
        MeshSDK.rebootDevice(b)
        pass()
        val group = input.getInt("group")
        MeshSDK.addDeviceToGroup(b, group, 1, print("addDeviceToGroup"))
        pass()
        MeshSDK.sendSyncMessage()
        MXMesh.sendGroupMessage(group, "10", "0500")
        pass()
        MeshSDK.delDeviceFromGroup(b, print("delDeviceFromGroup"))
        pass()
        MeshSDK.resetDeviceGroupConfig(b, print("resetDeviceGroupConfig"))
        pass()
        // Three messages are sent to A: a segmented one, one with the network's own key, and one
        // with a key not in the network. All three are answered within the one pass(800).
        MeshSDK.sendTargetDeviceMessage(a, 0, "11", listOf("0001" to "0102030405060708090A0B0C"), print("segmented message"), true, true, isSegmentedMessage = true)
        MeshSDK.sendTargetDeviceMessage(a, 0, "10", listOf("0001" to null), print("message with networkKey"), true, networkKey = net)
        MeshSDK.sendTargetDeviceMessage(a, 0, "10", listOf("0001" to null), print("message with a networkKey not in the network"), true, networkKey = input.getString("unknownNetKey"))
        pass(800)
        transcoding(a)
        MXMesh.removeProxyFilter(intArrayOf(0xD000), print("removeProxyFilter"))
        pass()
        MeshSDK.subscribeGroups()
        pass()
        MXMesh.resetNode(MXMesh.getNode(uuid(nodeSpecs[1]))!!, print("resetNode"))
        pass()
    }

    /** The node's answers turned into named values by an attribute configuration. */
    private fun transcoding(mac: String) {
        MeshSDK.ilopWithAttrJson = input.getJSONObject("transcoding")
        val attributes = input.getJSONObject("attributes")
        val answers = linkedMapOf<String, Any>()
        // Each attribute type goes out in little-endian order with its value. Each reply is filed
        // by the hex of its first two bytes, with the rest of its bytes as the value. The lock
        // guards the shared map against callbacks arriving on other threads, and linkedMapOf keeps
        // arrival order.
        for (type in attributes.keys()) {
            MeshSDK.sendTargetDeviceMessage(mac, 0, "11", listOf(MeshSDK.stringReversedToLittleEndian(type) to attributes.getString(type)), { _, map ->
                (map?.get("data") as? ByteArray)?.let { synchronized(answers) { answers[bytesToHex(it.copyOfRange(0, 2), false)] = it.copyOfRange(2, it.size) } }
            }, true)
        }
        // 1.5 s is passed so that the replies for all attribute types have arrived before the map
        // is transcoded.
        pass(1500)
        out("messageTranscoding of ${show(answers)}: ${MeshSDK.messageTranscoding(answers)}")
    }

    /** An unprovisioned device provisioned with static OOB, and pass-through data. */
    fun provisioning() {
        val spec = input.getJSONObject("unprovisioned")
        val device = unprovisioned(spec)
        val found = mutableListOf<ExtendedBluetoothDevice>()
        val listener = object : ScanProvisioningListener() {
            override fun onResult(extendedBluetoothDevice: ExtendedBluetoothDevice) {
                // Only the expected device's uuid is taken, and only once; other unprovisioned
                // devices in range are ignored.
                if (extendedBluetoothDevice.uuid != device.uuid.toString().uppercase() || found.isNotEmpty()) return
                MXMesh.stopScan()
                out("startScanUnprovisioned: found ${extendedBluetoothDevice.uuid}")
                found += extendedBluetoothDevice
            }
        }
        MXMesh.subscribeScanDataListener(listener)
        MXMesh.startScanUnprovisioned()
        pass(500)
        MXMesh.unSubscribeScanDataListener(listener)
        // first() throws NoSuchElementException if the device was not found within the 500 ms
        // scan.
        val uuid = found.first().uuid!!
        MXMesh.startPairByNoOOB(found.first().device, uuid, state("startPairByNoOOB"))
        pass(1000)
        val address = MXMesh.getNextAvailableUnicastAddress()
        out("getNextAvailableUnicastAddress: %04X".format(address))
        // Three addresses are tried in turn, each printing its state. 0x8000 lies outside the
        // Bluetooth Mesh unicast range 0x0001–0x7FFF. The second is node A's address. The last is
        // the free address reported above.
        MXMesh.setUnprovisionedNodeUnicastAddress(uuid, 0x8000, state("setUnprovisionedNodeUnicastAddress 8000"))
        MXMesh.setUnprovisionedNodeUnicastAddress(uuid, nodeSpecs[0].getInt("unicast"), state("setUnprovisionedNodeUnicastAddress %04X".format(nodeSpecs[0].getInt("unicast"))))
        MXMesh.setUnprovisionedNodeUnicastAddress(uuid, address, state("setUnprovisionedNodeUnicastAddress %04X".format(address)))
        authenticate(uuid, "startProvision", spec.getString("auth"))
        // Provisioning data goes out only after the static OOB authentication in authenticate();
        // the application key is bound only after that.
        MXMesh.sendProvisioningData(uuid)
        pass()
        MXMesh.bindApplicationKey(uuid, state("bindApplicationKey"))
        pass(800)
        MXMesh.sendDeviceMessage(uuid, 0, "10", "0300", print("vendor get to the new node"), true)
        pass()
        // Notifications of the pass-through service are enabled, and the callback set, before data
        // is sent. The device's passThrough list then shows what reached it.
        MXMesh.setGattOtherNotifyService(true, MeshDevice.PASS_THROUGH, MeshDevice.PASS_THROUGH_OUT, uuid)
        MXMesh.setGattReceiveOtherMessageCallback { (characteristic, data) -> out("pass-through from $characteristic: ${bytesToHex(data, false)}") }
        MXMesh.sendGattOtherData(uuid, AppHost.hex(input.getString("passThrough")))
        pass()
        out("device ${device.name} received ${device.passThrough.map { bytesToHex(it, false) }}")
        MXMesh.setGattOtherIndicateService(false, MeshDevice.GENERIC_ATTRIBUTE, MeshDevice.SERVICE_CHANGED, uuid)
        MXMesh.destroyProvisioningData(uuid)
        MXMesh.disConnect(uuid)

        // The second device is authenticated with the "given" value in place of its own auth. Its
        // provisioning data is destroyed without a uuid. Then the first provisioned node is
        // deleted and the remaining nodes are printed.
        val wrong = input.getJSONObject("wrongAuth")
        val other = unprovisioned(wrong)
        val otherUuid = other.uuid.toString().uppercase()
        MXMesh.startPairByNoOOB(other.bluetoothDevice, otherUuid, state("startPairByNoOOB"))
        pass(1000)
        MXMesh.setUnprovisionedNodeUnicastAddress(otherUuid, MXMesh.getNextAvailableUnicastAddress(), state("setUnprovisionedNodeUnicastAddress"))
        authenticate(otherUuid, "startProvision with a wrong auth value", wrong.getString("given"))
        MXMesh.destroyProvisioningData()
        out("deleteNode: ${MXMesh.deleteNode(MXMesh.getNode(uuid)!!)}, nodes ${nodes()}")
    }

    /** Identifies the device, starts provisioning with static OOB and gives it AUTH. */
    private fun authenticate(uuid: String, label: String, auth: String) {
        // Identify, start with static OOB, then the auth value, each followed by a 400 ms pass so
        // that the device's answer is printed before the next step.
        MXMesh.identifyNode(uuid, print("identifyNode"))
        pass()
        MXMesh.startProvision(uuid, AuthenticationOOBMethods.STATIC_OOB, print(label))
        pass()
        MXMesh.sendProvisioningAuthentication(uuid, auth)
        pass()
    }

    /**
     * The uuid is derived from the MAC and the auth value is padded or cut to 16 bytes. The device
     * is put in range at once.
     */
    private fun unprovisioned(spec: JSONObject) = MeshDevice(spec.getString("name"), spec.getString("mac"), MeshDevice.uuidFor(spec.getString("mac"))).apply {
        authValue = AppHost.hex(spec.getString("auth")).copyOf(16)
        Air.put(this)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MeshGattShadow::class])
class SdkExample {
    @Test
    fun run() {
        // Order matters: keys() loads the network and the current key that connect() scans for.
        // commands() needs that proxy link and the two nodes. provisioning() adds to the same
        // network before the final reset.
        val caller = SdkCaller(JSONObject(File(System.getProperty("example.input")).readText())) { println(it) }
        caller.keys()
        caller.connect()
        caller.commands()
        caller.provisioning()
        MXMesh.resetMeshNetwork()
        println("resetMeshNetwork: nodes ${caller.nodes()}")
    }
}

fun main(args: Array<String>) {
    System.setProperty("example.input", args[0])
    val result = JUnitCore().run(SdkExample::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
