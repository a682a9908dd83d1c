/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): a vendor message that a node sent.
 */
package no.nordicsemi.android.mesh.transport;

public class VendorModelMessageStatus extends MeshMessage {
    public VendorModelMessageStatus(int opCode, byte[] parameters) {
        super(opCode, parameters);
    }
}
