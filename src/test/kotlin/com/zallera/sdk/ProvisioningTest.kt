package com.zallera.sdk

import com.belderix.sdk.mesh.MXMesh
import com.zallera.example.SdkCaller
import meshdevice.Air
import meshdevice.MeshDevice
import meshdevice.MeshGattShadow
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.UUID

/** Provisioning an unprovisioned device, and pass-through data. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MeshGattShadow::class])
class ProvisioningTest {
    private val input = JSONObject(File("examples/sdk.json").readText())
    private val lines = mutableListOf<String>()
    /**
     * Each line is appended under the list's lock; the checks read the list only after the
     * caller's steps return.
     */
    private val caller = SdkCaller(input) { synchronized(lines) { lines += it } }

    @Test
    fun staticOobProvisioningMakesANodeThatTakesVendorMessages() {
        caller.keys()
        caller.provisioning()
        val u = uuidOf("AA:BB:CC:DD:EE:10")
        // Address choice: 8000 is refused as invalid because it is outside the unicast range, 0002
        // is already used, and 0003, the next free address, is accepted.
        for (prefix in listOf("startScanUnprovisioned: found $u", "startPairByNoOOB: SUCCESS", "getNextAvailableUnicastAddress: 0003",
            "setUnprovisionedNodeUnicastAddress 8000: PROVISIONING_UNICAST_ADDRESS_INVALID", "setUnprovisionedNodeUnicastAddress 0002: PROVISIONING_UNICAST_ADDRESS_USED",
            "setUnprovisionedNodeUnicastAddress 0003: SUCCESS", "identifyNode: PROVISIONING_CAPABILITIES_RECEIVED", "startProvision: PROVISIONING_AUTHENTICATION_INPUT_WAITING",
            "startProvision: PROVISIONING_CONFIRMATION_RECEIVED", "startProvision: PROVISIONING_RANDOM_RECEIVED", "device U: provisioned at 0003",
            "startProvision: SUCCESS", "bindApplicationKey: SUCCESS", "vendor get to the new node: SUCCESS", "device W: confirmation failed",
            "startProvision with a wrong auth value: FAIL")) {
            // Only presence is checked here, not the order of the lines.
            assertTrue(prefix, lines.any { it.startsWith(prefix) })
        }
        // In the stub, W's wrong auth value fails the confirmation check. W answers with a failure
        // and, never confirmed, ignores the provisioning data that would give it an address.
        assertTrue(lines.none { it.startsWith("startProvision with a wrong auth value: SUCCESS") || it.startsWith("device W: provisioned") })
        assertEquals(1, lines.count { it.startsWith("vendor get to the new node") })
    }

    @Test
    fun passThroughDataGoesToTheDeviceAndBack() {
        caller.keys()
        // P starts unprovisioned, with a uuid that carries its MAC; Air.put replaces any device
        // already named P.
        val device = MeshDevice("P", "AA:BB:CC:DD:EE:20", MeshDevice.uuidFor("AA:BB:CC:DD:EE:20")).also { Air.put(it) }
        val uuid = device.uuid.toString().uppercase()
        MXMesh.startPairByNoOOB(device.bluetoothDevice, uuid, caller.state("pair"))
        caller.pass(1000)
        // A zero service the device does not offer is requested first; the request for the real
        // pass-through service that follows still takes effect, as the notification checked below
        // shows.
        MXMesh.setGattOtherNotifyService(true, UUID(0, 0), MeshDevice.PASS_THROUGH_OUT, uuid)
        MXMesh.setGattOtherNotifyService(true, MeshDevice.PASS_THROUGH, MeshDevice.PASS_THROUGH_OUT, uuid)
        MXMesh.setGattReceiveOtherMessageCallback { (characteristic, data) -> lines += "$characteristic ${data.toList()}" }
        // 0x41 is no PDU type the stub handles, so it stores the bytes and echoes them on
        // PASS_THROUGH_OUT, printed in decimal as [65, 66].
        MXMesh.sendGattOtherData(uuid, byteArrayOf(0x41, 0x42))
        caller.pass()
        assertEquals(listOf(listOf<Byte>(0x41, 0x42)), device.passThrough.map { it.toList() })
        assertTrue(lines.containsAll(listOf("pair: SUCCESS", "${MeshDevice.PASS_THROUGH_OUT.toString().lowercase()} [65, 66]")))
        // A provisioning PDU once the link carried other data, and a write the device refuses, hold up nothing after them.
        MXMesh.identifyNode(uuid) { _, _ -> }
        MXMesh.sendGattOtherData(uuid, ByteArray(600) { 0x44 })
        MXMesh.sendGattOtherData(uuid, byteArrayOf(0x43))
        caller.pass()
        assertEquals(listOf(listOf<Byte>(0x41, 0x42), listOf<Byte>(0x43)), device.passThrough.map { it.toList() })
    }
}
