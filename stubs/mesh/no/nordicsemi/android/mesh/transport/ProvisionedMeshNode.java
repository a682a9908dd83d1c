/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): a provisioned node of the network.
 */
package no.nordicsemi.android.mesh.transport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import no.nordicsemi.android.mesh.Features;
import no.nordicsemi.android.mesh.NodeKey;

public class ProvisionedMeshNode {
    public String uuid;
    public String meshUuid;
    public String nodeName;
    public int unicastAddress;
    public byte[] deviceKey;
    public Map<Integer, Element> elements = new LinkedHashMap<>();
    public List<NodeKey> addedNetKeys = new ArrayList<>();
    public List<NodeKey> addedAppKeys = new ArrayList<>();
    public Integer companyIdentifier, productIdentifier, versionIdentifier, crpl;
    public long timeStamp;
    public Features nodeFeatures;
    public int sequenceNumber;
    public boolean isSecurelyProvisioned;

    public void setCompanyIdentifier(int companyIdentifier) {
        this.companyIdentifier = companyIdentifier;
    }

    public void setElements(Map<Integer, Element> elements) {
        this.elements = elements;
    }

    /** Whether ADDRESS is one of this node's element addresses. */
    public boolean hasAddress(int address) {
        return address >= unicastAddress && address < unicastAddress + Math.max(1, elements.size());
    }

    public int getElementIndexByAddress(int address) {
        return hasAddress(address) ? address - unicastAddress : -1;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ProvisionedMeshNode && uuid != null && uuid.equalsIgnoreCase(((ProvisionedMeshNode) other).uuid);
    }

    @Override
    public int hashCode() {
        return uuid == null ? 0 : uuid.toUpperCase().hashCode();
    }
}
