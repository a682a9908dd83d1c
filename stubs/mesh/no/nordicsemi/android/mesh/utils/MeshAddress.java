/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): mesh addresses.
 */
package no.nordicsemi.android.mesh.utils;

public final class MeshAddress {
    /** The lowest unicast address. */
    public static final int DEFAULT_UNICASET_ADDRESS = 0x0001;

    private MeshAddress() {
    }

    /** Four upper-case hex digits, e.g. 49152 gives C000. */
    public static String formatAddress(int address) {
        return String.format("%04X", address & 0xFFFF);
    }
}
