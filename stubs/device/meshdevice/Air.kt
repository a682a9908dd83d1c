/*
 * Part of the Bluetooth mesh node stand-in (a device, not rebuilt): the radio around the app under
 * Robolectric. It holds the nodes in range, puts their advertisements into the running scans and
 * passes time, both the fake clock and real time, in small steps.
 */
package meshdevice

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Looper
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

object Air {
    val devices = mutableListOf<MeshDevice>()

    /** Where the nodes say what they did; the examples print it. */
    var log: (String) -> Unit = {}

    val adapter get() = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter

    fun put(device: MeshDevice) {
        devices.removeAll { it.name == device.name }
        devices += device
    }

    /** The node leaves the range, dropping its link. */
    fun drop(name: String) {
        devices.find { it.name == name }?.let {
            it.dropLink()
            devices.remove(it)
        }
    }

    fun linkedTo(gatt: BluetoothGatt) = devices.find { it.gatt === gatt }

    /** The nodes in range of the network of NODE, itself included. */
    fun networkOf(node: MeshDevice) = devices.filter { it.netKey != null && it.netKey.contentEquals(node.netKey) }

    /** Each node in range advertises once into every running scan, while Bluetooth is on. */
    fun advertise() {
        if (!adapter.isEnabled) return
        val callbacks = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList()
        for (device in devices.toList()) {
            val result = ScanResult(device.bluetoothDevice, ScanRecord.parseFromBytes(device.advertisement()), -50, SystemClock.elapsedRealtimeNanos())
            callbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        }
    }

    /** Lets MILLIS pass in steps of 10 ms, advertising every 100 ms. */
    fun pass(millis: Long) {
        for (step in 0 until (millis + 9) / 10) {
            if (step % 10 == 0L) advertise()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
