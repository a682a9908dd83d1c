/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): Config Node Reset, which makes a node leave the network.
 */
package no.nordicsemi.android.mesh.transport;

public class ConfigNodeReset extends MeshMessage {
    public ConfigNodeReset() {
        super(0x8049, new byte[0]);
    }
}
