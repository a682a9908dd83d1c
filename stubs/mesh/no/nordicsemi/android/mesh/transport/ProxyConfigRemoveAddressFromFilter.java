/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): proxy configuration Remove Addresses From Filter: the addresses (2 each).
 */
package no.nordicsemi.android.mesh.transport;

import java.util.List;
import no.nordicsemi.android.mesh.utils.AddressArray;

public class ProxyConfigRemoveAddressFromFilter extends MeshMessage {
    public ProxyConfigRemoveAddressFromFilter(List<AddressArray> addresses) {
        super(0x02, AddressArray.join(addresses));
        pduType = 0x02;
    }
}
