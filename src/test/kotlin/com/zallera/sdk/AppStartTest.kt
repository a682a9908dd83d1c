/*
 * AppStartTest drives MainActivity through the fixture's script host and asserts on the exact
 * lines it prints. It covers an unknown method, the back channel, initMesh's company identifier,
 * and an imported network's keys, nodes, sequence number and IV index. Each test starts a fresh
 * AppFixture.
 */
package com.zallera.sdk

import com.belderix.sdk.mesh.MXMesh
import meshdevice.MeshGattShadow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The start, and the network through channel perfect_mesh_sdk. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MeshGattShadow::class])
class AppStartTest {
    private val app = AppFixture()

    @Test
    fun startRegistersThePluginAndAnswersBack() {
        // An unhandled method name answers notImplemented, while the back channel answers true.
        assertEquals(listOf("notImplemented noSuchMethod", "result backDesktop: true"), app.after("call noSuchMethod", "back"))
    }

    @Test
    fun initMeshTakesTheCompanyIdentifier() {
        assertEquals(listOf("result initMesh: Mesh SDK initialized successfully."), app.after("call initMesh {\"companyIdentifierHex\":\"0A2B\"}"))
        assertEquals(0x0A2B, MXMesh.COMPANY_IDENTIFIER)
    }

    @Test
    fun importMeshAppliesKeysNodesSequenceIvIndexAndAddress() {
        app.importNetwork(sequence = 1000, ivIndex = 3)
        // The imported sequence number 1000 reads back as 1050.
        assertEquals(listOf("result getMeshMessageSequence: 1050", "result getIvIndex: 3"), app.after("call getMeshMessageSequence", "call getIvIndex"))
        assertEquals(NET, MXMesh.getCurrentNetworkKey())
        assertEquals(listOf(APP), MXMesh.getApplicationKey(NET))
        assertEquals(4, MXMesh.getNode(uuidOf(MAC_B))!!.unicastAddress)
        // Node 0 is the provisioner at address 1, the unicastAddress that importNetwork passes.
        assertEquals(1, MXMesh.getAllNode()!![0].unicastAddress)
    }

    @Test
    fun uuidAndMacOfImportedNodes() {
        app.importNetwork()
        assertEquals(
            listOf("result getUuid: ${uuidOf(MAC_A)}", "result getMac: AABBCCDDEE02", "error getUuid: UUID_ERROR 无效的MAC：11:22:33:44:55:66"),
            app.after("call getUuid {\"mac\":\"$MAC_A\"}", "call getMac {\"uuid\":\"${uuidOf(MAC_B)}\"}", "call getUuid {\"mac\":\"11:22:33:44:55:66\"}")
        )
    }

    @Test
    fun ivIndexAndSequenceAreSetReadAndStreamed() {
        app.importNetwork(ivIndex = 3)
        app.run("call sequenceUpdate")
        val lines = app.after("call setIvIndex {\"ivIndex\":7}", "call getIvIndex", "call setIvIndex {\"ivIndex\":5}", "call getIvIndex",
            "call setMeshMessageSequence {\"sequenceNumber\":2000}", "call getMeshMessageSequence")
        // Setting 5 after 7 returns 5, but getIvIndex keeps 7. A new sequence number is both
        // returned and streamed, because sequenceUpdate subscribed to the stream above.
        assertEquals(listOf("result setIvIndex: 7", "result getIvIndex: 7", "result setIvIndex: 5", "result getIvIndex: 7",
            "result setMeshMessageSequence: 2000", "event sequenceNumber: 2000", "result getMeshMessageSequence: 2000"), lines)
        // Set directly through MXMesh, 0xFFFF00 then reads back as 0, and that 0 is streamed.
        MXMesh.setMeshMessageSequence(0xFFFF00)
        assertEquals(listOf("result getMeshMessageSequence: 0", "event sequenceNumber: 0"), app.after("call getMeshMessageSequence"))
    }
}
