/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): proxy configuration Filter Status: filter type (1), list size (2).
 */
package no.nordicsemi.android.mesh.transport;

public class ProxyConfigFilterStatus extends MeshMessage {
    public ProxyConfigFilterStatus(byte[] parameters) {
        super(0x03, parameters);
        pduType = 0x02;
    }
}
