/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): Config Composition Data Status: page (1), company, product, version, crpl, features (2 each), then each element: location (2), number of SIG and of vendor models (1 each), SIG model ids (2 each), vendor model ids (4 each), all big-endian.
 */
package no.nordicsemi.android.mesh.transport;

public class ConfigCompositionDataStatus extends MeshMessage {
    public ConfigCompositionDataStatus(byte[] parameters) {
        super(0x02, parameters);
    }
}
