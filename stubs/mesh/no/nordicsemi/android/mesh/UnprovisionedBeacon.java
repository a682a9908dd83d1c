/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): the beacon of an unprovisioned device: its uuid.
 */
package no.nordicsemi.android.mesh;

import java.util.UUID;

public class UnprovisionedBeacon extends MeshBeacon {
    public final UUID uuid;

    public UnprovisionedBeacon(UUID uuid) {
        this.uuid = uuid;
    }
}
