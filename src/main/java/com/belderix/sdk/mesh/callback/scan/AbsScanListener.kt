package com.belderix.sdk.mesh.callback.scan

import com.belderix.sdk.mesh.bean.ExtendedBluetoothDevice

/**
 * A subscriber to scan results. By default it takes every record of its type and parses no
 * business data.
 */
abstract class AbsScanListener(private val scanListenerType: ScanListenerType) {

    fun getScanListenerType(): ScanListenerType = scanListenerType

    open fun shouldResult(data: ByteArray): Boolean = true

    open fun parseBusinessData(data: ByteArray): Map<String, Any>? = null

    abstract fun onResult(extendedBluetoothDevice: ExtendedBluetoothDevice)
}
