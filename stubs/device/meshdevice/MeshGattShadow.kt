/*
 * Part of the Bluetooth mesh node stand-in (a device, not rebuilt): a Robolectric shadow of
 * BluetoothGatt that hands every characteristic and descriptor write to the node at the other end
 * of the link, and refuses a write longer than the largest ATT MTU (517) leaves room for, as a
 * peripheral does. Register it with @Config(shadows = [MeshGattShadow::class]).
 */
package meshdevice

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothStatusCodes
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt

@Implements(BluetoothGatt::class)
class MeshGattShadow : ShadowBluetoothGatt() {
    @RealObject
    private lateinit var gatt: BluetoothGatt

    @Implementation(minSdk = 33)
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        if (value.size > 514) {
            gattCallback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH)
            return BluetoothStatusCodes.SUCCESS
        }
        val status = super.writeCharacteristic(characteristic, value, writeType)
        Air.linkedTo(gatt)?.written(value.clone())
        return status
    }

    @Implementation(minSdk = 33)
    override fun writeDescriptor(descriptor: BluetoothGattDescriptor, value: ByteArray): Int {
        val status = super.writeDescriptor(descriptor, value)
        Air.linkedTo(gatt)?.subscribed(descriptor.characteristic.uuid, value[0].toInt() != 0)
        return status
    }

    @Implementation
    override fun close() {
        super.close()
        Air.linkedTo(gatt)?.unlinked()
    }
}
