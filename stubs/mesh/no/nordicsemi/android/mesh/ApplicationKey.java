/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): an application key and the network key it is bound to.
 */
package no.nordicsemi.android.mesh;

public class ApplicationKey {
    public final int keyIndex;
    public final byte[] key;
    public int boundNetKeyIndex;

    public ApplicationKey(int keyIndex, byte[] key) {
        this.keyIndex = keyIndex;
        this.key = key;
    }
}
