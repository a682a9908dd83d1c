/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): a network key.
 */
package no.nordicsemi.android.mesh;

public class NetworkKey {
    public final int keyIndex;
    public final byte[] key;
    public boolean insecure;

    public NetworkKey(int keyIndex, byte[] key) {
        this.keyIndex = keyIndex;
        this.key = key;
    }

    public void markAsInsecure() {
        insecure = true;
    }
}
