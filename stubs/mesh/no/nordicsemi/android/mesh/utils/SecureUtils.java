/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): the mesh key functions that it needs (AES-CMAC and the spec's s1, k1 and k3) and random bytes.
 */
package no.nordicsemi.android.mesh.utils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

public final class SecureUtils {
    private static final SecureRandom RANDOM = new SecureRandom();

    private SecureUtils() {
    }

    public static byte[] calculateCmac(byte[] data, byte[] key) {
        CMac mac = new CMac(AESEngine.newInstance());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[16];
        mac.doFinal(out, 0);
        return out;
    }

    /** The network ID of a network key: the low 64 bits of k1(N, s1("smk3"), "id64" || 0x01). */
    public static byte[] calculateK3(byte[] netKey) {
        byte[] salt = calculateCmac("smk3".getBytes(StandardCharsets.US_ASCII), new byte[16]);
        byte[] t = calculateCmac(netKey, salt);
        byte[] k = calculateCmac(new byte[]{'i', 'd', '6', '4', 0x01}, t);
        byte[] id = new byte[8];
        System.arraycopy(k, 8, id, 0, 8);
        return id;
    }

    public static byte[] random(int length) {
        byte[] out = new byte[length];
        RANDOM.nextBytes(out);
        return out;
    }
}
