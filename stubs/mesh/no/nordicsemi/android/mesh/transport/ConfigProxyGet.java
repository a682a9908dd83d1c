/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): Config GATT Proxy Get.
 */
package no.nordicsemi.android.mesh.transport;

public class ConfigProxyGet extends MeshMessage {
    public ConfigProxyGet() {
        super(0x8012, new byte[0]);
    }
}
