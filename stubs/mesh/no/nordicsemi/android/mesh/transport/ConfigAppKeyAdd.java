/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): Config AppKey Add: net key index (2), app key index (2), app key (16).
 */
package no.nordicsemi.android.mesh.transport;

import no.nordicsemi.android.mesh.ApplicationKey;
import no.nordicsemi.android.mesh.NetworkKey;

public class ConfigAppKeyAdd extends MeshMessage {
    public ConfigAppKeyAdd(NetworkKey netKey, ApplicationKey appKey) {
        super(0x00, java.nio.ByteBuffer.allocate(4 + appKey.key.length).putShort((short) netKey.keyIndex).putShort((short) appKey.keyIndex).put(appKey.key).array());
    }
}
