/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): the
 * manager that holds the network, turns messages into PDUs and PDUs from devices into messages
 * and provisioning steps. Its PDUs are plain, unencrypted and big-endian. A proxy PDU's first
 * byte is its type, as in the Bluetooth mesh spec:
 *
 *   0x00 network PDU   : 0x00 | src (2) | dst (2) | seq (3) | opcode (1, 2 or 3 bytes) | parameters
 *   0x01 mesh beacon   : 0x01 | 0x01 secure network beacon | flags (1) | network ID (8) | IV index (4)
 *   0x02 proxy config  : 0x02 | src (2) | dst (2) | seq (3) | opcode (1) | parameters
 *   0x03 provisioning  : 0x03 | provisioning PDU type (1) | parameters
 *
 * An opcode's length is read from its first byte as the spec gives it (0xxxxxxx one byte,
 * 10xxxxxx two, 11xxxxxx three: vendor opcode, then the company identifier little-endian).
 *
 * The plain provisioning exchange, by PDU type (the spec's numbers):
 *   0x00 invite (attention, 1)                 -> device: 0x01 capabilities (number of elements, 1,
 *                                                 then the spec's other capability fields)
 *   0x02 start (algorithm, public key, auth method, action, size) and
 *   0x03 public key (64 random bytes)          -> device: 0x03 its public key (64 bytes)
 *      confirmation key = first 16 bytes of SHA-256(provisioner key | device key)
 *      auth value       = the static OOB value, zero-padded to 16 bytes (zeros for no OOB)
 *      confirmation     = AES-CMAC(confirmation key, random (16) | auth value)
 *   0x05 confirmation (16)                     -> device: 0x05 its confirmation
 *   0x06 random (16)                           -> device: 0x06 its random, or 0x09 failed when the
 *                                                 provisioner's confirmation does not match
 *   0x07 data: net key (16) | key index (2) | flags (1) | IV index (4) | unicast address (2) |
 *        device key (16)                       -> device: 0x08 complete
 *   0x09 failed (error code, 1)
 */
package no.nordicsemi.android.mesh;

import android.content.Context;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import no.nordicsemi.android.mesh.models.VendorModel;
import no.nordicsemi.android.mesh.provisionerstates.ProvisioningState.States;
import no.nordicsemi.android.mesh.provisionerstates.UnprovisionedMeshNode;
import no.nordicsemi.android.mesh.transport.ConfigAppKeyStatus;
import no.nordicsemi.android.mesh.transport.ConfigCompositionDataStatus;
import no.nordicsemi.android.mesh.transport.ConfigNodeResetStatus;
import no.nordicsemi.android.mesh.transport.ConfigProxyStatus;
import no.nordicsemi.android.mesh.transport.Element;
import no.nordicsemi.android.mesh.transport.MeshMessage;
import no.nordicsemi.android.mesh.transport.MeshModel;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;
import no.nordicsemi.android.mesh.transport.ProxyConfigFilterStatus;
import no.nordicsemi.android.mesh.transport.VendorModelMessageStatus;
import no.nordicsemi.android.mesh.utils.AuthenticationOOBMethods;
import no.nordicsemi.android.mesh.utils.MeshParserUtils;
import no.nordicsemi.android.mesh.utils.SecureUtils;

public class MeshManagerApi {
    private MeshManagerCallbacks callbacks;
    private MeshProvisioningStatusCallbacks provisioningCallbacks;
    private MeshStatusCallbacks statusCallbacks;
    private MeshNetwork network;
    private final Map<String, Session> sessions = new HashMap<>();

    public MeshManagerApi(Context context) {
    }

    public void setMeshManagerCallbacks(MeshManagerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setProvisioningStatusCallbacks(MeshProvisioningStatusCallbacks callbacks) {
        this.provisioningCallbacks = callbacks;
    }

    public void setMeshStatusCallbacks(MeshStatusCallbacks callbacks) {
        this.statusCallbacks = callbacks;
    }

    /** There is no storage: every load starts a new network. */
    public void loadMeshNetwork() {
        network = new MeshNetwork();
        callbacks.onNetworkLoaded(network);
    }

    public void resetMeshNetwork() {
        sessions.clear();
        loadMeshNetwork();
    }

    // region scanning
    /** The service data of the provisioning service (0x1827) in an advertisement. */
    public byte[] getMeshBeaconData(byte[] advertisement) {
        for (int i = 0; i + 1 < advertisement.length && advertisement[i] != 0; i += (advertisement[i] & 0xFF) + 1) {
            int length = advertisement[i] & 0xFF;
            if (advertisement[i + 1] == 0x16 && length >= 3 && advertisement[i + 2] == 0x27 && advertisement[i + 3] == 0x18) {
                return Arrays.copyOfRange(advertisement, i + 4, i + 1 + length);
            }
        }
        return null;
    }

    /** An unprovisioned beacon: the device uuid (16) then its OOB information. */
    public MeshBeacon getMeshBeacon(byte[] beaconData) {
        if (beaconData == null || beaconData.length < 16) return null;
        ByteBuffer b = ByteBuffer.wrap(beaconData);
        return new UnprovisionedBeacon(new UUID(b.getLong(), b.getLong()));
    }

    /** Proxy service data of type 0x00: a network ID follows. */
    public boolean isAdvertisingWithNetworkIdentity(byte[] serviceData) {
        return serviceData != null && serviceData.length == 9 && serviceData[0] == 0x00;
    }

    public boolean networkIdMatches(byte[] serviceData) {
        byte[] networkId = Arrays.copyOfRange(serviceData, 1, 9);
        for (NetworkKey key : network.netKeys) if (Arrays.equals(SecureUtils.calculateK3(key.key), networkId)) return true;
        return false;
    }
    // endregion

    // region messages
    /** Encodes MESSAGE from the provisioner to DST with the provisioner's next sequence number. */
    public void createMeshPdu(int dst, MeshMessage message) {
        ProvisionedMeshNode self = network.getNode(network.getSelectedProvisioner().provisionerUuid);
        int seq = self.sequenceNumber;
        self.sequenceNumber = seq + 1;
        message.src = network.getSelectedProvisioner().provisionerAddress;
        message.dst = dst;
        int op = message.opCode;
        int opLength = op > 0xFFFF ? 3 : op > 0xFF ? 2 : 1;
        ByteBuffer pdu = ByteBuffer.allocate(8 + opLength + message.parameters.length);
        pdu.put((byte) message.pduType).putShort((short) message.src).putShort((short) dst);
        pdu.put((byte) (seq >> 16)).put((byte) (seq >> 8)).put((byte) seq);
        for (int i = opLength - 1; i >= 0; i--) pdu.put((byte) (op >> (8 * i)));
        pdu.put(message.parameters);
        ProvisionedMeshNode target = network.getNode(dst);
        callbacks.onMeshPduCreated(target == null ? "" : target.uuid, pdu.array());
    }

    /** A PDU that a device sent over the link of UUID. */
    public void handleNotifications(String uuid, int mtu, byte[] pdu) {
        if (pdu.length == 0) return;
        switch (pdu[0]) {
            case 0x00:
            case 0x02:
                handleMessage(pdu);
                break;
            case 0x01:
                handleBeacon(pdu);
                break;
            case 0x03:
                Session session = sessions.get(uuid.toUpperCase());
                if (session != null) session.onPdu(Arrays.copyOfRange(pdu, 1, pdu.length));
                break;
            default:
                break;
        }
    }

    /** Each PDU goes out whole, so there is nothing left to send after a write. */
    public void handleWriteCallbacks(String uuid, int mtu, byte[] pdu) {
    }

    private void handleMessage(byte[] pdu) {
        ByteBuffer b = ByteBuffer.wrap(pdu);
        int type = b.get();
        int src = b.getShort() & 0xFFFF;
        int dst = b.getShort() & 0xFFFF;
        int seq = ((b.get() & 0xFF) << 16) | ((b.get() & 0xFF) << 8) | (b.get() & 0xFF);
        // Replay protection: a node's sequence numbers only grow, so a copy (through a second
        // proxy) or an old PDU is dropped. The map holds the lowest sequence number still taken.
        Integer lowest = network.sequenceNumbers.get(src);
        if (lowest != null && seq < lowest) return;
        network.sequenceNumbers.put(src, seq + 1);
        int first = b.get() & 0xFF;
        int opLength = type == 0x02 || (first & 0x80) == 0 ? 1 : (first & 0xC0) == 0x80 ? 2 : 3;
        int op = first;
        for (int i = 1; i < opLength; i++) op = (op << 8) | (b.get() & 0xFF);
        byte[] params = new byte[b.remaining()];
        b.get(params);
        MeshMessage message;
        ProvisionedMeshNode node = network.getNode(src);
        if (type == 0x02) {
            if (op != 0x03) return;
            message = new ProxyConfigFilterStatus(params);
        } else if (opLength == 3) {
            message = new VendorModelMessageStatus(op, params);
        } else if (op == 0x8014) {
            message = new ConfigProxyStatus(params);
        } else if (op == 0x8003) {
            message = new ConfigAppKeyStatus(params);
            if (node != null && params.length >= 5 && params[0] == 0) {
                node.addedAppKeys.add(new NodeKey(ByteBuffer.wrap(params, 3, 2).getShort(), false));
            }
        } else if (op == 0x02) {
            message = new ConfigCompositionDataStatus(params);
            if (node != null) applyComposition(node, params);
        } else if (op == 0x804A) {
            message = new ConfigNodeResetStatus(params);
            if (node != null) network.deleteNode(node);
        } else {
            return;
        }
        message.src = src;
        message.dst = dst;
        statusCallbacks.onMeshMessageReceived(src, message);
    }

    /** The node's elements and models as its composition data gives them; its device binds its app keys to its vendor models. */
    private void applyComposition(ProvisionedMeshNode node, byte[] params) {
        ByteBuffer b = ByteBuffer.wrap(params, 11, params.length - 11);
        Map<Integer, Element> elements = new LinkedHashMap<>();
        for (int index = 0; b.remaining() >= 4; index++) {
            b.getShort();
            int sig = b.get(), vendor = b.get();
            Map<Integer, MeshModel> models = new LinkedHashMap<>();
            for (int i = 0; i < sig; i++) {
                MeshModel model = new MeshModel(b.getShort() & 0xFFFF);
                models.put(model.getModelId(), model);
            }
            for (int i = 0; i < vendor; i++) {
                MeshModel model = new VendorModel(b.getInt());
                for (NodeKey key : node.addedAppKeys) model.setBoundAppKeyIndex(key.index);
                models.put(model.getModelId(), model);
            }
            elements.put(node.unicastAddress + index, new Element(node.unicastAddress + index, index, models));
        }
        node.setElements(elements);
    }

    /** A secure network beacon of this network with a higher IV index moves the network to it. */
    private void handleBeacon(byte[] pdu) {
        if (pdu.length < 15 || pdu[1] != 0x01) return;
        byte[] serviceData = new byte[9];
        System.arraycopy(pdu, 3, serviceData, 1, 8);
        int ivIndex = ByteBuffer.wrap(pdu, 11, 4).getInt();
        if (networkIdMatches(serviceData) && ivIndex > network.ivIndex.ivIndex) {
            network.setIvIndex(new IvIndex(ivIndex, (pdu[2] & 0x02) != 0, Calendar.getInstance()));
            callbacks.ivIndexChanged(ivIndex);
        }
    }
    // endregion

    // region provisioning
    public void identifyNode(UUID uuid) {
        Session session = new Session(new UnprovisionedMeshNode(uuid));
        sessions.put(uuid.toString().toUpperCase(), session);
        session.send(new byte[]{0x00, 0x05});
        provisioningCallbacks.onProvisioningStateChanged(session.node, States.PROVISIONING_INVITE, null);
    }

    public void startProvisioning(String uuid, int unicastAddress, AuthenticationOOBMethods authMethod) {
        Session session = sessions.get(uuid.toUpperCase());
        if (session == null) return;
        session.unicastAddress = unicastAddress;
        session.authMethod = authMethod;
        session.send(new byte[]{0x02, 0x00, 0x00, (byte) authMethod.ordinal(), 0x00, 0x00});
        session.publicKey = SecureUtils.random(64);
        session.send(concat(new byte[]{0x03}, session.publicKey));
    }

    /** The key for computing a confirmation, as hex; "" before the device's public key came. */
    public String generateConfirmationKey(String uuid) {
        Session session = sessions.get(uuid.toUpperCase());
        return session == null || session.confirmationKey == null ? "" : MeshParserUtils.bytesToHex(session.confirmationKey, false);
    }

    /** Computes the confirmation from the auth value (hex) and sends it. */
    public void setProvisioningAuthentication(String uuid, String authentication) {
        Session session = sessions.get(uuid.toUpperCase());
        if (session == null) return;
        session.authValue = Arrays.copyOf(MeshParserUtils.toByteArray(authentication), 16);
        session.random = SecureUtils.random(16);
        session.send(concat(new byte[]{0x05}, SecureUtils.calculateCmac(concat(session.random, session.authValue), session.confirmationKey)));
    }

    /** Sends a confirmation that the caller computed with this random (both hex). */
    public void sendProvisioningConfirmation(String uuid, String confirmation, String random) {
        Session session = sessions.get(uuid.toUpperCase());
        if (session == null) return;
        session.random = MeshParserUtils.toByteArray(random);
        session.send(concat(new byte[]{0x05}, MeshParserUtils.toByteArray(confirmation)));
    }

    public void sendProvisioningData(String uuid) {
        Session session = sessions.get(uuid.toUpperCase());
        NetworkKey netKey = network.getPrimaryNetworkKey();
        if (session == null || netKey == null) return;
        session.deviceKey = SecureUtils.random(16);
        session.send(ByteBuffer.allocate(42).put((byte) 0x07).put(netKey.key).putShort((short) netKey.keyIndex)
                .put((byte) 0).putInt(network.ivIndex.ivIndex).putShort((short) session.unicastAddress).put(session.deviceKey).array());
    }

    public void removeMeshProvisioningHandler(String uuid) {
        sessions.remove(uuid.toUpperCase());
    }

    public void clearMeshProvisioningHandler() {
        sessions.clear();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** One provisioning, keyed by the device uuid. */
    private class Session {
        final UnprovisionedMeshNode node;
        int unicastAddress, elementCount = 1;
        AuthenticationOOBMethods authMethod;
        byte[] publicKey, confirmationKey, authValue, random, deviceConfirmation, deviceKey;

        Session(UnprovisionedMeshNode node) {
            this.node = node;
        }

        String uuid() {
            return node.deviceUuid.toString().toUpperCase();
        }

        void send(byte[] provisioningPdu) {
            callbacks.sendProvisioningPdu(node, concat(new byte[]{0x03}, provisioningPdu));
        }

        void onPdu(byte[] pdu) {
            byte[] data = Arrays.copyOfRange(pdu, 1, pdu.length);
            switch (pdu[0]) {
                case 0x01:
                    elementCount = Math.max(1, data[0]);
                    provisioningCallbacks.onProvisioningStateChanged(node, States.PROVISIONING_CAPABILITIES, data);
                    break;
                case 0x03:
                    try {
                        confirmationKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(concat(publicKey, data)), 16);
                    } catch (java.security.NoSuchAlgorithmException e) {
                        throw new IllegalStateException(e);
                    }
                    if (authMethod == AuthenticationOOBMethods.NO_OOB) {
                        setProvisioningAuthentication(uuid(), "00");
                    } else {
                        provisioningCallbacks.onProvisioningStateChanged(node, States.PROVISIONING_AUTHENTICATION_STATIC_OOB_WAITING, null);
                    }
                    break;
                case 0x05:
                    deviceConfirmation = data;
                    provisioningCallbacks.onProvisioningStateChanged(node, States.PROVISIONING_CONFIRMATION_RECEIVED, data);
                    send(concat(new byte[]{0x06}, random));
                    break;
                case 0x06:
                    if (authValue != null && !Arrays.equals(deviceConfirmation, SecureUtils.calculateCmac(concat(data, authValue), confirmationKey))) {
                        provisioningCallbacks.onProvisioningFailed(uuid(), States.PROVISIONING_FAILED, new byte[]{0x04});
                        break;
                    }
                    provisioningCallbacks.onProvisioningStateChanged(node, States.PROVISIONING_RANDOM_RECEIVED, data);
                    break;
                case 0x08:
                    provisioningCallbacks.onProvisioningCompleted(provisionedNode(), States.PROVISIONING_COMPLETE, data);
                    break;
                case 0x09:
                    provisioningCallbacks.onProvisioningFailed(uuid(), States.PROVISIONING_FAILED, data);
                    break;
                default:
                    break;
            }
        }

        ProvisionedMeshNode provisionedNode() {
            ProvisionedMeshNode node = new ProvisionedMeshNode();
            node.uuid = uuid();
            node.meshUuid = network.meshUuid;
            node.unicastAddress = unicastAddress;
            node.deviceKey = deviceKey;
            node.isSecurelyProvisioned = authMethod != AuthenticationOOBMethods.NO_OOB;
            node.addedNetKeys.add(new NodeKey(network.getPrimaryNetworkKey().keyIndex, false));
            for (int i = 0; i < elementCount; i++) {
                node.elements.put(unicastAddress + i, new Element(unicastAddress + i, i, new HashMap<Integer, MeshModel>()));
            }
            return node;
        }
    }
    // endregion
}
