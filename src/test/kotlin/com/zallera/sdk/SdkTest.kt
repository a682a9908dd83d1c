package com.zallera.sdk

import com.belderix.sdk.mesh.MXMesh
import com.belderix.sdk.mesh.bean.MeshState
import com.zallera.example.SdkCaller
import meshdevice.Air
import meshdevice.MeshGattShadow
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The SDK as a library, with the SDK example's input. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MeshGattShadow::class])
class SdkTest {
    private val input = JSONObject(File("examples/sdk.json").readText())
    private val lines = mutableListOf<String>()
    private val caller = SdkCaller(input) { synchronized(lines) { lines += it } }
    private val uuidA = uuidOf(MAC_A)
    private val uuidB = uuidOf(MAC_B)

    /**
     * Throws NoSuchElementException when no device in range has that name.
     */
    private fun device(name: String) = Air.devices.first { it.name == name }

    @Test
    fun keysAreCreatedChosenAndExportedForImport() {
        caller.keys()
        // keys() reports in this order, so the first eight lines are compared as a list.
        assertEquals(listOf("createNetworkKey: SUCCESS", "createNetworkKey again: NET_KEY_EXIST", "createNetworkKey blank: PARAMETER_EMPTY",
            "createNetworkKey second: SUCCESS", "getCurrentNetworkKey: $NET", "getNetworkKey: index 0", "getApplicationKey: [$APP]",
            "importMeshNetwork: SUCCESS"), lines.take(8))
        assertTrue(lines.contains("importMeshNetwork of the export: SUCCESS"))
        // The first node is the provisioner's own, as the check after setProvisionerUnicastAddress
        // shows, so it is dropped before comparing.
        assertEquals(listOf(uuidA, uuidB), MXMesh.getAllNode()!!.drop(1).map { it.uuid })
        assertEquals(listOf(APP), MXMesh.getApplicationKey(NET))
        // A network key outside this network still yields exactly one application key.
        assertEquals(1, MXMesh.getApplicationKey(input.getString("strangerNetKey")).size)
    }

    @Test
    fun nodesAreCheckedResetDeletedAndAddressed() {
        caller.keys()
        caller.connect()
        var proxy: MeshState? = null
        MXMesh.getSupportProxyState(uuidA) { state, _ -> proxy = state }
        MXMesh.getSupportProxyState("no-such-node") { state, _ -> lines += "unknown: $state" }
        // The node holding the GATT link is the proxy; the other node is reset, so the reset has
        // to travel through the proxy.
        val proxyNode = if (device("A").gatt != null) uuidA else uuidB
        val other = if (proxyNode == uuidA) uuidB else uuidA
        MXMesh.resetNode(MXMesh.getNode(other)!!) { state, _ -> lines += "reset: $state" }
        caller.pass()
        assertEquals(MeshState.SUCCESS, proxy)
        assertTrue(lines.containsAll(listOf("unknown: NODE_NOT_EXIST", "reset: SUCCESS")))
        assertNull(MXMesh.getNode(other))
        // The stub clears its network key when it takes the reset, so the device has left the
        // network and is not only gone from the SDK's list.
        assertNull(Air.devices.first { it.uuid.toString().equals(other, true) }.netKey)
        assertTrue(MXMesh.deleteNode(MXMesh.getNode(proxyNode)!!))
        MXMesh.setProvisionerUnicastAddress(9)
        // With both nodes gone, only the provisioner is left, now at address 9.
        assertEquals(listOf(9), MXMesh.getAllNode()!!.map { it.unicastAddress })
        MXMesh.resetMeshNetwork()
        // resetMeshNetwork keeps only the provisioner's node and leaves no connection.
        assertEquals(1, MXMesh.getAllNode()!!.size)
        assertEquals(false, MXMesh.isConnected())
    }

    @Test
    fun deviceCommandsByMacReachTheNode() {
        caller.keys()
        caller.connect()
        caller.commands()
        // Only the first two NUL-separated fields stored under attribute 0x1100 are checked.
        assertEquals(listOf("home-net", "s3cret-pass"), String(device("A").attributes[0x1100]!!).split('\u0000').take(2))
        for (line in listOf("getDeviceQuadruples: SUCCESS a1B2c3D4e5 Zx9Yw8Vu7Ts6Rq5P dev-a 0f1e2d3c4b5a69788796a5b4c3d2e1f0 10001",
            "decodeDevicePrimaryInfo: {pk=a1B2c3D4e5, ps=Zx9Yw8Vu7Ts6Rq5P, dn=dev-a, ds=0f1e2d3c4b5a69788796a5b4c3d2e1f0, pid=10001}",
            "getDeviceVersion: SUCCESS 1.2.1", "device B: vendor 12 .. 0600 to 0004, groups []",
            "device B: vendor 11 .. 0D0000D00201 to 0004, groups [D002]", "device B: vendor 15 .. 0100010100 to 0004, groups [D002]",
            "device B: vendor 10 .. 0500 to 0004, groups [D002]", "device B: vendor 11 .. 0E0000 to 0004, groups []",
            "message with a networkKey not in the network: APP_KEY_NOT_EXIST", "removeProxyFilter: SUCCESS")) {
            // The regex masks the tid after the vendor opcode, so "vendor 12 800600" becomes
            // "vendor 12 .. 0600" and the lines match whatever tid was used.
            assertTrue(line, lines.map { it.replace(Regex("(vendor ..) (..)"), "$1 .. ") }.contains(line))
        }
        assertTrue(lines.any { it.startsWith("decodeDevicePrimaryInfoAndFeedback: ") && it.contains("pid=10001") })
        assertTrue(lines.any { it.startsWith("segmented message: SUCCESS") && it.contains("data=01000102030405060708090A0B0C") })
        assertTrue(lines.any { it.startsWith("message with networkKey: SUCCESS") })
    }

    @Test
    fun messageTranscodingReadsEachKindOfConfiguration() {
        // With no transcoding configuration, the result is null.
        MeshSDK.ilopWithAttrJson = null
        assertNull(MeshSDK.messageTranscoding(mapOf("0100" to byteArrayOf(1))))
        MeshSDK.ilopWithAttrJson = input.getJSONObject("transcoding")
        val answer = mapOf("0100" to byteArrayOf(1), "0200" to byteArrayOf(0x34, 0x12), "0300" to byteArrayOf(-1, -128), "0400" to byteArrayOf(11, 30))
        // Values are read little-endian and unsigned: 34 12 gives 0x1234 = 4660, -1 and -128 give
        // 255 and 128, and 11 and 30 become the hour and minute.
        assertEquals("{powerstate=1, brightness=4660, color={red=255, green=128}, hour=11, minute=30}", MeshSDK.messageTranscoding(answer).toString())
        caller.keys()
        // Lookups accept a lower-case MAC with colons and a lower-case uuid; an unknown MAC gives
        // null.
        assertEquals(uuidB, MeshSDK.getNodeByIdentify("aa:bb:cc:dd:ee:02")?.uuid)
        assertEquals(uuidA, MeshSDK.getNodeByIdentify(uuidA.lowercase())?.uuid)
        assertEquals(uuidA, MeshSDK.getNodeByMac(MAC_A)?.uuid)
        assertNull(MeshSDK.getNodeByMac("11:22:33:44:55:66"))
        // The address id is the MAC in upper-case hex without colons.
        assertEquals("AABBCCDDEE02", MeshSDK.getAddressIdByUUID(uuidB))
    }
}
