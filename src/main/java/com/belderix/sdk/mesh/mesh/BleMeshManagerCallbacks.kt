package com.belderix.sdk.mesh.mesh

/**
 * Events of one GATT link, keyed by the device's MAC address.
 */
interface BleMeshManagerCallbacks {
    fun onDataReceived(deviceMac: String, mtu: Int, pdu: ByteArray)
    fun onDataSent(deviceMac: String, mtu: Int, pdu: ByteArray)
    fun onDeviceDisconnected(deviceMac: String)
    fun onDeviceReady(deviceMac: String)
    fun onError(deviceMac: String, message: String, errorCode: Int)
    fun onDeviceNotSupported(deviceMac: String)
}
