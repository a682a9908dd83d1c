/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): an acknowledged vendor message.
 */
package no.nordicsemi.android.mesh.transport;

import no.nordicsemi.android.mesh.ApplicationKey;

public class VendorModelMessageAcked extends MeshMessage {
    public VendorModelMessageAcked(ApplicationKey appKey, int modelId, int companyIdentifier, int opcode, byte[] parameters) {
        super(vendorOpCode(opcode, companyIdentifier), parameters);
    }
}
