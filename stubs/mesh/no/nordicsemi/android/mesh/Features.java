/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): the features of a node (friend, low power, proxy, relay).
 */
package no.nordicsemi.android.mesh;

public class Features {
    public final int friend, lowPower, proxy, relay;

    public Features(int friend, int lowPower, int proxy, int relay) {
        this.friend = friend;
        this.lowPower = lowPower;
        this.proxy = proxy;
        this.relay = relay;
    }
}
