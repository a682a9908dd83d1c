/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): Config Node Reset Status.
 */
package no.nordicsemi.android.mesh.transport;

public class ConfigNodeResetStatus extends MeshMessage {
    public ConfigNodeResetStatus(byte[] parameters) {
        super(0x804A, parameters);
    }
}
