/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): a two-byte address for a proxy filter.
 */
package no.nordicsemi.android.mesh.utils;

import java.util.List;

public class AddressArray {
    public final byte[] address;

    public AddressArray(byte b1, byte b2) {
        this.address = new byte[]{b1, b2};
    }

    public static byte[] join(List<AddressArray> addresses) {
        byte[] out = new byte[addresses.size() * 2];
        for (int i = 0; i < addresses.size(); i++) System.arraycopy(addresses.get(i).address, 0, out, i * 2, 2);
        return out;
    }
}
