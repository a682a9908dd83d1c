/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): a mesh
 * network in memory: provisioners, net and app keys, nodes (the provisioner's own node first), IV
 * index and, for each node, the lowest sequence number that is still taken from it.
 */
package no.nordicsemi.android.mesh;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import no.nordicsemi.android.mesh.transport.Element;
import no.nordicsemi.android.mesh.transport.MeshModel;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;
import no.nordicsemi.android.mesh.utils.MeshParserUtils;
import no.nordicsemi.android.mesh.utils.SecureUtils;

public class MeshNetwork {
    public final String meshUuid = UUID.randomUUID().toString().toUpperCase();
    public final List<Provisioner> provisioners = new ArrayList<>();
    public final List<NetworkKey> netKeys = new ArrayList<>();
    public final List<ApplicationKey> appKeys = new ArrayList<>();
    public final List<ProvisionedMeshNode> nodes = new ArrayList<>();
    public final Map<Integer, Integer> sequenceNumbers = new HashMap<>();
    public IvIndex ivIndex = new IvIndex(0, false, Calendar.getInstance());
    private Provisioner selectedProvisioner;
    private NetworkKey currentNetworkKey;

    /** A new network with one provisioner at address 1, whose node holds sequence number 0. */
    MeshNetwork() {
        Provisioner provisioner = new Provisioner(UUID.randomUUID().toString().toUpperCase(), meshUuid, 1);
        provisioners.add(provisioner);
        ProvisionedMeshNode node = new ProvisionedMeshNode();
        node.uuid = provisioner.provisionerUuid;
        node.meshUuid = meshUuid;
        node.unicastAddress = provisioner.provisionerAddress;
        node.elements.put(node.unicastAddress, new Element(node.unicastAddress, 0, new HashMap<Integer, MeshModel>()));
        nodes.add(node);
    }

    public boolean isProvisionerSelected() {
        return selectedProvisioner != null;
    }

    public void selectProvisioner(Provisioner provisioner) {
        selectedProvisioner = provisioner;
    }

    public Provisioner getSelectedProvisioner() {
        return selectedProvisioner;
    }

    public void setIvIndex(IvIndex ivIndex) {
        this.ivIndex = ivIndex;
    }

    public boolean isNetKeyExists(byte[] key) {
        for (NetworkKey k : netKeys) if (Arrays.equals(k.key, key)) return true;
        return false;
    }

    public boolean isAppKeyExists(byte[] key) {
        for (ApplicationKey k : appKeys) if (Arrays.equals(k.key, key)) return true;
        return false;
    }

    public NetworkKey createNetworkKey(byte[] key) {
        int index = 0;
        for (NetworkKey k : netKeys) index = Math.max(index, k.keyIndex + 1);
        return new NetworkKey(index, key);
    }

    public void addNetKey(NetworkKey key) {
        netKeys.add(key);
    }

    public ApplicationKey createAppKey() {
        return createAppKey(SecureUtils.random(16));
    }

    public ApplicationKey createAppKey(byte[] key) {
        int index = 0;
        for (ApplicationKey k : appKeys) index = Math.max(index, k.keyIndex + 1);
        return new ApplicationKey(index, key);
    }

    public void addAppKey(ApplicationKey key) {
        appKeys.add(key);
    }

    public NetworkKey getNetKey(int keyIndex) {
        for (NetworkKey k : netKeys) if (k.keyIndex == keyIndex) return k;
        return null;
    }

    public ApplicationKey getAppKey(int keyIndex) {
        for (ApplicationKey k : appKeys) if (k.keyIndex == keyIndex) return k;
        return null;
    }

    /** Makes the net key with this hex text current; an unknown key changes nothing. */
    public void setCurrentNetworkKey(String keyHex) {
        for (NetworkKey k : netKeys) {
            if (MeshParserUtils.bytesToHex(k.key, false).equalsIgnoreCase(keyHex)) currentNetworkKey = k;
        }
    }

    /** The current net key, or the first one while none was made current. */
    public NetworkKey getPrimaryNetworkKey() {
        if (currentNetworkKey != null && netKeys.contains(currentNetworkKey)) return currentNetworkKey;
        return netKeys.isEmpty() ? null : netKeys.get(0);
    }

    public ProvisionedMeshNode getNode(String uuid) {
        for (ProvisionedMeshNode n : nodes) if (n.uuid != null && n.uuid.equalsIgnoreCase(uuid)) return n;
        return null;
    }

    /** The node that has ADDRESS as one of its element addresses. */
    public ProvisionedMeshNode getNode(int address) {
        for (ProvisionedMeshNode n : nodes) if (n.hasAddress(address)) return n;
        return null;
    }

    public boolean deleteNode(ProvisionedMeshNode node) {
        return nodes.remove(node);
    }

    /** Adds the new nodes and puts the existing ones in place of the stored ones of that uuid. */
    public void importProvisionedMeshNode(List<ProvisionedMeshNode> newNodes, List<ProvisionedMeshNode> existingNodes) {
        List<ProvisionedMeshNode> all = new ArrayList<>(newNodes);
        all.addAll(existingNodes);
        for (ProvisionedMeshNode node : all) {
            int at = nodes.indexOf(node);
            if (at >= 0) nodes.set(at, node);
            else nodes.add(node);
        }
    }

    /** The lowest unicast address from which ELEMENT_COUNT addresses are free of nodes and the provisioner. */
    public int nextAvailableUnicastAddress(int elementCount, Provisioner provisioner) {
        for (int address = 1; address + elementCount - 1 <= 0x7FFF; address++) {
            boolean free = true;
            for (int a = address; a < address + elementCount && free; a++) {
                free = getNode(a) == null && (provisioner == null || provisioner.provisionerAddress != a);
            }
            if (free) return address;
        }
        return -1;
    }
}
