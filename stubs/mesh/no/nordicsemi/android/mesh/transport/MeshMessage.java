/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): a mesh message. Opcodes are the spec's; a vendor opcode is 3 bytes: 0xC0 | opcode, then the company identifier little-endian. pduType: 0x00 network PDU, 0x02 proxy configuration.
 */
package no.nordicsemi.android.mesh.transport;

public class MeshMessage {
    public final int opCode;
    public final byte[] parameters;
    public int pduType;
    public int src, dst;

    public MeshMessage(int opCode, byte[] parameters) {
        this.opCode = opCode;
        this.parameters = parameters;
    }

    static int vendorOpCode(int opcode, int companyIdentifier) {
        return ((0xC0 | opcode) << 16) | ((companyIdentifier & 0xFF) << 8) | ((companyIdentifier >> 8) & 0xFF);
    }
}
