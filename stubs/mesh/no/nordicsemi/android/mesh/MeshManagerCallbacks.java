/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): what the library asks of its user: the network, PDUs to send and link sizes.
 */
package no.nordicsemi.android.mesh;

import no.nordicsemi.android.mesh.provisionerstates.UnprovisionedMeshNode;

public interface MeshManagerCallbacks {
    void onNetworkLoaded(MeshNetwork meshNetwork);

    void sendProvisioningPdu(UnprovisionedMeshNode meshNode, byte[] pdu);

    /** uuid: the node at the PDU's destination, "" for none (a group). */
    void onMeshPduCreated(String uuid, byte[] pdu);

    int getMtu(String uuid);

    void ivIndexChanged(int ivIndex);
}
