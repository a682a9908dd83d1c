/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): Config AppKey Status: status (0 is success), net key index (2), app key index (2).
 */
package no.nordicsemi.android.mesh.transport;

public class ConfigAppKeyStatus extends MeshMessage {
    public ConfigAppKeyStatus(byte[] parameters) {
        super(0x8003, parameters);
    }
}
