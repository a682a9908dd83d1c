/*
 * BleManagerUtils maps GATT status codes and profile connection states to fixed text for logging.
 * Any value it does not know keeps its number in the text.
 */
package com.belderix.sdk.mesh.util

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile

/**
 * Readable names for GATT status codes and connection states, for the log.
 */
object BleManagerUtils {

    /**
     * A code with no branch keeps its decimal value: 0x22 gives "UNKNOWN (34)".
     */
    fun parseConnectionError(error: Int): String = when (error) {
        BluetoothGatt.GATT_SUCCESS -> "SUCCESS"
        0x08 -> "GATT CONN TIMEOUT"
        0x13 -> "GATT CONN TERMINATE PEER USER"
        0x16 -> "GATT CONN TERMINATE LOCAL HOST"
        0x3E -> "GATT CONN FAIL ESTABLISH"
        0x85 -> "GATT ERROR"
        else -> "UNKNOWN ($error)"
    }

    fun parseNewState(state: Int): String = when (state) {
        BluetoothProfile.STATE_CONNECTED -> "CONNECTED"
        BluetoothProfile.STATE_CONNECTING -> "CONNECTING"
        BluetoothProfile.STATE_DISCONNECTING -> "DISCONNECTING"
        BluetoothProfile.STATE_DISCONNECTED -> "DISCONNECTED"
        else -> "UNKNOWN ($state)"
    }
}
