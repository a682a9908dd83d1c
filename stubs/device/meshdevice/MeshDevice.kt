/*
 * Bluetooth mesh node stand-in (a device, not rebuilt), under Robolectric. In range (see Air) it
 * advertises: unprovisioned with service 0x1827 and its uuid, provisioned with service 0x1828 and
 * the network ID of its network key; with KIND "other" it is a plain BLE device with the
 * pass-through service alone. It is the GATT peripheral for connectGatt to its MAC and reads and
 * writes PDUs in the plain format of the mesh library stand-in (stubs/mesh, MeshManagerApi).
 *
 * As a proxy it relays what its client sends to the nodes of its network in range, keeps the
 * client's proxy filter (an accept list that also takes the client's own address) and passes the
 * nodes' messages to the client when their destination is in that filter. As a node it answers
 * vendor get (opcode 0x10) and set (0x11) with a status (0x13) whose parameters start with the
 * request's tid, takes set-unacknowledged (0x12) without answer, keeps its attributes (type
 * little-endian, then value) and its groups, and answers the config messages and provisioning.
 */
package meshdevice

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.os.Handler
import android.os.Looper
import no.nordicsemi.android.mesh.utils.MeshParserUtils.bytesToHex
import no.nordicsemi.android.mesh.utils.SecureUtils
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID

class MeshDevice(val name: String, val mac: String, val uuid: UUID, val kind: String = "node") {
    var unicast = 0
    var elements = 1
    var netKey: ByteArray? = null
    var ivIndex = 0
    var authValue = ByteArray(16)
    val modelId = 0x0001002E
    val companyIdentifier = 0x0922
    val appKeys = mutableListOf<ByteArray>()
    val groups = mutableSetOf<Int>()
    val factoryGroups = mutableSetOf<Int>()
    val attributes = mutableMapOf<Int, ByteArray>()
    val passThrough = mutableListOf<ByteArray>()
    private val filter = mutableSetOf<Int>()
    private val subscribed = mutableSetOf<UUID>()
    private var seq = 0
    private var tid = 0x80
    var gatt: BluetoothGatt? = null
        private set

    val bluetoothDevice = Air.adapter.getRemoteDevice(mac).also { shadowOf(it).setGattConnectionInterceptor { gatt -> link(gatt) } }

    fun advertisement(): ByteArray = when {
        kind == "other" -> byteArrayOf(2, 1, 6, 3, 3, 0xF0.toByte(), 0xFF.toByte())
        netKey == null -> byteArrayOf(2, 1, 6, 3, 3, 0x27, 0x18, 21, 0x16, 0x27, 0x18) + uuidBytes() + byteArrayOf(0, 0)
        else -> byteArrayOf(2, 1, 6, 3, 3, 0x28, 0x18, 12, 0x16, 0x28, 0x18, 0) + SecureUtils.calculateK3(netKey)
    }

    private fun uuidBytes() = ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()

    // region GATT
    private fun link(gatt: BluetoothGatt) {
        this.gatt = gatt
        filter.clear()
        subscribed.clear()
        val shadow = shadowOf(gatt)
        if (netKey == null) shadow.addDiscoverableService(service(PROVISIONING, PROVISIONING_IN to PROPERTY_WRITE_NO_RESPONSE, PROVISIONING_OUT to PROPERTY_NOTIFY))
        shadow.addDiscoverableService(service(PROXY, PROXY_IN to PROPERTY_WRITE_NO_RESPONSE, PROXY_OUT to PROPERTY_NOTIFY))
        shadow.addDiscoverableService(service(GENERIC_ATTRIBUTE, SERVICE_CHANGED to PROPERTY_INDICATE))
        shadow.addDiscoverableService(service(PASS_THROUGH, PASS_THROUGH_OUT to PROPERTY_NOTIFY))
        shadow.notifyConnection(mac)
        Air.log("$name: linked")
    }

    private fun service(uuid: UUID, vararg characteristics: Pair<UUID, Int>) = BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        for ((id, property) in characteristics) {
            val characteristic = BluetoothGattCharacteristic(id, property, PERMISSION_WRITE)
            if (property != PROPERTY_WRITE_NO_RESPONSE) characteristic.addDescriptor(BluetoothGattDescriptor(CCCD, PERMISSION_WRITE))
            addCharacteristic(characteristic)
        }
    }

    fun dropLink() {
        val gatt = gatt ?: return
        this.gatt = null
        Air.log("$name: link dropped")
        shadowOf(gatt).notifyDisconnection(mac)
    }

    /** The app closed the link. */
    internal fun unlinked() {
        gatt = null
    }

    internal fun subscribed(characteristic: UUID, enabled: Boolean) {
        if (enabled) subscribed += characteristic else subscribed -= characteristic
        if (enabled && characteristic == PROXY_OUT && netKey != null) {
            // This secure network beacon ends after the IV index. Unlike a Bluetooth mesh secure
            // network beacon, it carries no 8-byte authentication value.
            notify(PROXY_OUT, ByteBuffer.allocate(15).put(byteArrayOf(0x01, 0x01, 0)).put(SecureUtils.calculateK3(netKey)).putInt(ivIndex).array())
        }
    }

    /** What the client wrote; answered once the main looper runs, as a device answers later. */
    internal fun written(data: ByteArray) {
        Handler(Looper.getMainLooper()).post {
            // The whole first byte is taken as the PDU type, with no reassembly of segments. In
            // the Bluetooth mesh proxy protocol the top two bits of that byte are SAR bits.
            when (data[0].toInt()) {
                0x00 -> {
                    filter += data.short(1)
                    Air.networkOf(this).forEach { it.receive(data) }
                }
                0x02 -> proxyConfiguration(data)
                0x03 -> provisioning(data.copyOfRange(1, data.size))
                else -> {
                    passThrough += data
                    Air.log("$name: pass-through ${bytesToHex(data, false)}")
                    notify(PASS_THROUGH_OUT, data)
                }
            }
        }
    }

    private fun notify(characteristic: UUID, data: ByteArray) {
        val gatt = gatt ?: return
        if (characteristic !in subscribed) return
        val service = gatt.services.first { s -> s.getCharacteristic(characteristic) != null }
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, service.getCharacteristic(characteristic), data)
    }

    /** A network PDU for the client: passed on when its destination is in the proxy filter. */
    private fun toClient(pdu: ByteArray) {
        if (pdu.short(3) in filter) notify(PROXY_OUT, pdu)
    }
    // endregion

    // region mesh
    internal fun send(dst: Int, opcode: ByteArray, parameters: ByteArray, type: Int = 0x00, src: Int = unicast) {
        val pdu = ByteBuffer.allocate(8 + opcode.size + parameters.size).put(type.toByte()).putShort(src.toShort()).putShort(dst.toShort())
            .put((seq shr 16).toByte()).put((seq shr 8).toByte()).put(seq.toByte()).put(opcode).put(parameters).array()
        seq++
        if (type == 0x02) notify(PROXY_OUT, pdu) else Air.networkOf(this).filter { it.gatt != null }.forEach { it.toClient(pdu) }
    }

    /** A report of the node's own, sent to the group 0xD000 with a tid of its own. */
    fun report(hex: String) = send(0xD000, byteArrayOf(0xD4.toByte(), companyIdentifier.toByte(), (companyIdentifier shr 8).toByte()), byteArrayOf((tid++).toByte()) + hex.hexBytes())

    private fun isFor(dst: Int) = dst in unicast until unicast + elements || dst in groups || dst == 0xFFFF

    internal fun receive(pdu: ByteArray) {
        val src = pdu.short(1)
        val dst = pdu.short(3)
        if (netKey == null || !isFor(dst)) return
        val first = pdu[8].toInt() and 0xFF
        val opLength = if (first and 0x80 == 0) 1 else if (first and 0xC0 == 0x80) 2 else 3
        val opcode = pdu.copyOfRange(8, 8 + opLength)
        val params = pdu.copyOfRange(8 + opLength, pdu.size)
        val element = if (dst in unicast until unicast + elements) dst else unicast
        if (opLength == 3) return vendor(first and 0x3F, opcode, params, src, element)
        when (opcode.toHex()) {
            "8012" -> send(src, byteArrayOf(0x80.toByte(), 0x14), byteArrayOf(1))
            "8049" -> {
                send(src, byteArrayOf(0x80.toByte(), 0x4A), byteArrayOf())
                Air.log("$name: reset, leaving the network")
                netKey = null
                appKeys.clear()
                dropLink()
            }
            "00" -> {
                appKeys += params.copyOfRange(4, params.size)
                send(src, byteArrayOf(0x80.toByte(), 0x03), byteArrayOf(0) + params.copyOfRange(0, 4))
            }
            "8008" -> {
                val composition = ByteBuffer.allocate(11 + elements * 8).put(0).putShort(companyIdentifier.toShort()).putShort(0).putShort(1).putShort(0).putShort(0x0003)
                repeat(elements) { composition.putShort(0).put(0).put(1).putInt(modelId) }
                send(src, byteArrayOf(0x02), composition.array())
            }
        }
    }

    private fun vendor(op: Int, opcode: ByteArray, params: ByteArray, src: Int, element: Int) {
        val requestTid = params[0]
        var at = 1
        val answer = mutableListOf(requestTid)
        when (op) {
            0x10 -> while (at + 1 < params.size) {
                val type = params.short(at).let { (it shr 8) or ((it and 0xFF) shl 8) }
                answer += params.copyOfRange(at, at + 2).toList() + (attributes[type] ?: byteArrayOf()).toList()
                at += 2
            }
            0x11, 0x12 -> if (params.size >= 3) {
                val type = (params[1].toInt() and 0xFF) or ((params[2].toInt() and 0xFF) shl 8)
                val value = params.copyOfRange(3, params.size)
                attributes[type] = value
                when (type) {
                    0x000D -> groups += value.short(1)
                    0x000E -> groups.clear()
                    0x000F -> { groups.clear(); groups += factoryGroups }
                }
                answer += params.copyOfRange(1, params.size).toList()
            }
        }
        Air.log("$name: vendor ${"%02X".format(op)} ${bytesToHex(params, false)} to ${"%04X".format(element)}, groups ${groups.map { "%04X".format(it) }}")
        if (op == 0x10 || op == 0x11) send(src, byteArrayOf((0xC0 or 0x13).toByte(), opcode[1], opcode[2]), answer.toByteArray(), src = element)
    }

    private fun proxyConfiguration(pdu: ByteArray) {
        val src = pdu.short(1)
        filter += src
        val addresses = (9 until pdu.size - 1 step 2).map { pdu.short(it) }
        when (pdu[8].toInt()) {
            // Set Filter Type only empties the list here and ignores the requested type, so the
            // filter always stays an accept list. A Bluetooth mesh proxy server switches to a
            // reject list when asked.
            0x00 -> filter.clear()
            0x01 -> filter += addresses
            0x02 -> filter -= addresses.toSet()
        }
        Air.log("$name: proxy filter ${filter.map { "%04X".format(it) }}")
        send(src, byteArrayOf(0x03), byteArrayOf(0, (filter.size shr 8).toByte(), filter.size.toByte()), type = 0x02)
    }
    // endregion

    // region provisioning
    private var provisionerKey = byteArrayOf()
    private var confirmationKey = byteArrayOf()
    private var provisionerConfirmation = byteArrayOf()
    private val random = SecureUtils.random(16)
    private var confirmed = false

    private fun provisioning(pdu: ByteArray) {
        val data = pdu.copyOfRange(1, pdu.size)
        when (pdu[0].toInt()) {
            0x00 -> confirmed = false.also { provision(0x01, byteArrayOf(elements.toByte(), 0, 1, 0, 1, 0, 0, 0, 0, 0, 0)) }
            0x03 -> {
                // In Bluetooth mesh provisioning, the confirmation key comes from an ECDH P-256
                // shared secret. Here the device's public key is 64 random bytes, and the
                // confirmation key is the first 16 bytes of SHA-256 over the provisioner's key and
                // those bytes.
                val key = SecureUtils.random(64)
                confirmationKey = MessageDigest.getInstance("SHA-256").digest(data + key).copyOf(16)
                provision(0x03, key)
            }
            0x05 -> {
                provisionerConfirmation = data
                provision(0x05, SecureUtils.calculateCmac(random + authValue, confirmationKey))
            }
            0x06 -> if (SecureUtils.calculateCmac(data + authValue, confirmationKey).contentEquals(provisionerConfirmation)) {
                confirmed = true
                provision(0x06, random)
            } else {
                Air.log("$name: confirmation failed")
                provision(0x09, byteArrayOf(0x04))
            }
            0x07 -> if (confirmed) {
                // Provisioning data is read as plain bytes, whereas a Bluetooth mesh device first
                // decrypts it with the session key and checks its MIC. The key index and flags are
                // skipped, not kept.
                val b = ByteBuffer.wrap(data)
                netKey = ByteArray(16).also { b.get(it) }
                b.getShort()
                b.get()
                ivIndex = b.getInt()
                unicast = b.getShort().toInt() and 0xFFFF
                Air.log("$name: provisioned at ${"%04X".format(unicast)}")
                provision(0x08, byteArrayOf())
            }
        }
    }

    private fun provision(type: Int, data: ByteArray) = notify(PROVISIONING_OUT, byteArrayOf(0x03, type.toByte()) + data)
    // endregion

    companion object {
        private fun uuid16(short: Int) = UUID.fromString("0000%04X-0000-1000-8000-00805F9B34FB".format(short))
        val PROVISIONING = uuid16(0x1827)
        val PROVISIONING_IN = uuid16(0x2ADB)
        val PROVISIONING_OUT = uuid16(0x2ADC)
        val PROXY = uuid16(0x1828)
        val PROXY_IN = uuid16(0x2ADD)
        val PROXY_OUT = uuid16(0x2ADE)
        val GENERIC_ATTRIBUTE = uuid16(0x1801)
        val SERVICE_CHANGED = uuid16(0x2A05)
        val PASS_THROUGH = uuid16(0xFFF0)
        val PASS_THROUGH_OUT = uuid16(0xFFF1)
        val CCCD = uuid16(0x2902)

        /** A uuid that carries MAC reversed in its bytes 7 to 12, where the app reads a node's MAC. */
        fun uuidFor(mac: String): UUID {
            val bytes = ByteArray(16) { (0xA0 + it).toByte() }
            mac.replace(":", "").hexBytes().reversedArray().copyInto(bytes, 7)
            val b = ByteBuffer.wrap(bytes)
            return UUID(b.long, b.long)
        }

        fun String.hexBytes(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        private fun ByteArray.toHex() = bytesToHex(this, false)
        private fun ByteArray.short(at: Int) = ((this[at].toInt() and 0xFF) shl 8) or (this[at + 1].toInt() and 0xFF)
    }
}
