/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): a mesh beacon found in an advertisement.
 */
package no.nordicsemi.android.mesh;

public abstract class MeshBeacon {
}
