/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): proxy configuration Add Addresses To Filter: the addresses (2 each).
 */
package no.nordicsemi.android.mesh.transport;

import java.util.List;
import no.nordicsemi.android.mesh.utils.AddressArray;

public class ProxyConfigAddAddressToFilter extends MeshMessage {
    public ProxyConfigAddAddressToFilter(List<AddressArray> addresses) {
        super(0x01, AddressArray.join(addresses));
        pduType = 0x02;
    }
}
