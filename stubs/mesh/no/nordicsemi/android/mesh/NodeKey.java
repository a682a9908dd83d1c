/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): the index of a key that a node holds.
 */
package no.nordicsemi.android.mesh;

public class NodeKey {
    public final int index;
    public final boolean updated;

    public NodeKey(int index, boolean updated) {
        this.index = index;
        this.updated = updated;
    }
}
