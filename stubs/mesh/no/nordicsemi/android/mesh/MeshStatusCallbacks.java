/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): messages received from nodes.
 */
package no.nordicsemi.android.mesh;

import no.nordicsemi.android.mesh.transport.MeshMessage;

public interface MeshStatusCallbacks {
    void onMeshMessageReceived(int src, MeshMessage meshMessage);
}
