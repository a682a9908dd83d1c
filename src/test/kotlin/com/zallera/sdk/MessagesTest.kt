package com.zallera.sdk

import com.belderix.sdk.mesh.MXMesh
import com.belderix.sdk.mesh.bean.MeshState
import meshdevice.MeshGattShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Messages to and from the nodes, and the rules of replies. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MeshGattShadow::class])
class MessagesTest {
    private val app = AppFixture().apply { importNetwork(); connect() }

    /**
     * Expected body of the result line for a command the SDK accepted; it is compared character
     * for character, so the message text must match exactly.
     */
    private val sent = "{code=ok, message=指令下发成功}"

    /**
     * Builds the expected receiveMessage event line. The uuid field is the MAC without colons, so
     * 11:22:33:44:55:66 gives uuid=112233445566, and code and elementIndex are always 0 here.
     */
    private fun event(mac: String, data: String) = "event receiveMessage: {uuid=${mac.replace(":", "")}, data=$data, code=0, elementIndex=0}"

    @Test
    fun sendCommandStoresWhatGetStatusReads() {
        // Command 0100AB is the type bytes 01 00 followed by the value AB. The device stub reads
        // the type little-endian, so it stores AB under 0x0001, as the next line checks.
        assertEquals(listOf("result sendCommand: $sent"), app.after("call sendCommand {\"uuid\":\"$MAC_B\",\"command\":\"0100AB\"}", "wait 400").filter { it.startsWith("result") })
        assertEquals("AB", app.device("B").attributes[0x0001]!!.joinToString("") { "%02X".format(it) })
        // getStatus with only the type 0100 is answered with the request's tid, the type bytes and
        // the stored value; the event shows 0100AB, without the tid.
        assertEquals(listOf("result getStatus: $sent", event(MAC_B, "0100AB")),
            app.after("call getStatus {\"uuid\":\"$MAC_B\",\"command\":\"0100\"}", "wait 400").filter { it.startsWith("event") || it.startsWith("result") })
    }

    @Test
    fun sendCommandWithCallbackAnswersWithTheReplyOrTimesOut() {
        // The event echoes 0200CD, the type and value a set returns, and it arrives together with
        // the result within 400 ms.
        val lines = app.after("call sendCommandWithCallback {\"uuid\":\"$MAC_A\",\"command\":\"0200CD\"}", "wait 400")
        assertTrue(lines.containsAll(listOf(event(MAC_A, "0200CD"), "result sendCommandWithCallback: {code=ok, message=指令下发成功}")))
        val proxy = listOf("A", "B").first { app.device(it).gatt != null }
        val other = if (proxy == "A") MAC_B else MAC_A
        app.run("drop ${if (proxy == "A") "B" else "A"}")
        val sequence = MXMesh.getMeshMessageSequence()
        // With no error by 2800 ms and TIME_OUT by 3800 ms, the timeout falls between those two
        // marks after the send.
        assertEquals(listOf<String>(), app.after("call sendCommandWithCallback {\"uuid\":\"$other\",\"command\":\"0200CD\"}", "wait 2800").filter { it.startsWith("error") })
        assertEquals(listOf("error sendCommandWithCallback: fail TIME_OUT"), app.after("wait 1000").filter { it.startsWith("error") })
        assertEquals("sent once, then once more on the first timeout", sequence + 2, MXMesh.getMeshMessageSequence())
    }

    @Test
    fun reportsReachReceiveMessageThroughTheProxyFilter() {
        // The report goes to group 0xD000, and the proxy passes on only PDUs whose destination is
        // in the client's filter, so nothing arrives before addProxyFilter.
        assertEquals(listOf<String>(), app.after("report B 0A0B", "wait 200"))
        assertEquals(listOf("event addProxyFilter: success"), app.after("call addProxyFilter", "wait 400").filter { it.startsWith("event") })
        assertEquals(listOf(event(MAC_B, "0A0B")), app.after("report B 0A0B", "wait 400"))
        // This uses the same opcode report() builds, 0xD4 then company 0x0922 low byte first. It
        // is sent directly with empty parameters, so even the tid that report() prepends is
        // missing.
        app.device("B").send(0xD000, byteArrayOf(0xD4.toByte(), 0x22, 0x09), byteArrayOf())
        assertEquals("a vendor message with no parameters", listOf(event(MAC_B, "")), app.after("wait 400"))
    }

    @Test
    fun sequenceUpdatesComeOnceTheSequenceGrewByTheInterval() {
        // Turns on sequence updates and sets a known base, so the sends below are measured from
        // 500000.
        app.run("call sequenceUpdate", "call setMeshMessageSequence {\"sequenceNumber\":500000}", "call getStatus {\"uuid\":\"$MAC_A\",\"command\":\"0100\"}", "wait 400")
        val updates = app.after("call getStatus {\"uuid\":\"$MAC_A\",\"command\":\"0100\"}", "wait 400",
            "call setMeshMessageSequence {\"sequenceNumber\":500060}", "call getStatus {\"uuid\":\"$MAC_A\",\"command\":\"0100\"}", "wait 400")
        // Only two sequenceNumber events come in this stretch, both 500060, so the send just past
        // 500000 reported none.
        assertEquals(listOf("event sequenceNumber: 500060", "event sequenceNumber: 500060"), updates.filter { it.startsWith("event sequenceNumber") })
        app.run("call setMeshMessageSequence {\"sequenceNumber\":1048320}", "call getStatus {\"uuid\":\"$MAC_A\",\"command\":\"0100\"}", "wait 400")
        // One getStatus after setting 1048320 uses one number, leaving the sequence at 1048321.
        assertEquals("0xFFF00 is far from the 24-bit limit", listOf("result getMeshMessageSequence: 1048321"), app.after("call getMeshMessageSequence"))
    }

    @Test
    fun groupMessageReachesTheMembersOnly() {
        // C000 is sent as a group address with an explicit network key; only A answers.
        val lines = app.after("call getAddressStatus {\"uuid\":\"C000\",\"command\":\"0300\",\"nk\":\"$NET\"}", "wait 400")
        assertEquals(listOf("result getAddressStatus: $sent", event(MAC_A, "0300")), lines.filter { it.startsWith("event") || it.startsWith("result") })
        // Exactly one vendor get is logged by A, so the group message is delivered once, and B
        // logs nothing.
        assertEquals(1, lines.count { it.startsWith("device A: vendor 10") })
        assertEquals(0, lines.count { it.startsWith("device B") })
    }

    @Test
    fun repliesAreMatchedByTidAndNodeWhateverTheUuidCase() {
        var state: MeshState? = null
        var data: Any? = null
        // The uuid is sent in lower case, yet the reply's uuid comes back as uuidOf gives it, so
        // matching the reply does not depend on case.
        MXMesh.sendDeviceMessage(uuidOf(MAC_A).lowercase(), 0, "10", "0100", { s, map -> state = s; data = map?.get("uuid") }, true)
        app.run("wait 400")
        assertEquals(MeshState.SUCCESS, state)
        assertEquals(uuidOf(MAC_A), data)
        MXMesh.sendDeviceMessage(uuidOf(MAC_A), 0, "12", "0100EE", { s, _ -> state = s }, true)
        // State is cleared after the send but before any time passes. A null after 3500 ms, which
        // is past the timeout seen above, means the callback never ran.
        state = null
        app.run("wait 3500")
        assertEquals("set-unacknowledged registers no reply and so no timeout", null, state)
    }

    @Test
    fun aBeaconWithAHigherIvIndexUpdatesTheNetwork() {
        var updated = -1
        MXMesh.setIvIndexUpdatedCallback { updated = it }
        // Both first nodes leave, so C, in the same network with IV index 9, is the only node the
        // scan can find.
        app.run("drop A", "drop B", "device C mac=AA:BB:CC:DD:EE:0C unicast=8 net=$NET iv=9", "call startScan", "wait 1000")
        // The callback got 9, and getIvIndex reports it too.
        assertEquals(9, updated)
        assertEquals(listOf("result getIvIndex: 9"), app.after("call getIvIndex"))
    }
}
