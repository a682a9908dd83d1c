/*
 * Wraps a scan result with an optional uuid and business data map. Name and address fall back to
 * empty strings, and matching compares device addresses only.
 */
package com.belderix.sdk.mesh.bean

import android.bluetooth.BluetoothDevice
import no.nordicsemi.android.support.v18.scanner.ScanResult

class ExtendedBluetoothDevice constructor(
    val scanResult: ScanResult,
    val uuid: String? = null,
    val businessDataMap: Map<String, Any>? = null
) {


    val device: BluetoothDevice get() = scanResult.device

    fun getName(): String = scanResult.scanRecord?.deviceName ?: ""

    fun getRSSI(): Int = scanResult.rssi

    fun getAddress(): String = scanResult.device.address ?: ""

    fun matches(scanResult: ScanResult): Boolean {
        return this.scanResult.device.address == scanResult.device.address
    }

}
