/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): a device being provisioned.
 */
package no.nordicsemi.android.mesh.provisionerstates;

import java.util.UUID;

public class UnprovisionedMeshNode {
    public final UUID deviceUuid;

    public UnprovisionedMeshNode(UUID deviceUuid) {
        this.deviceUuid = deviceUuid;
    }
}
