/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): the provisioner, the app's own identity and unicast address in the network.
 */
package no.nordicsemi.android.mesh;

public class Provisioner {
    public final String provisionerUuid;
    public final String meshUuid;
    public int provisionerAddress;
    public boolean isLastSelected;

    public Provisioner(String provisionerUuid, String meshUuid, int provisionerAddress) {
        this.provisionerUuid = provisionerUuid;
        this.meshUuid = meshUuid;
        this.provisionerAddress = provisionerAddress;
    }

    public void assignProvisionerAddress(int address) {
        provisionerAddress = address;
    }
}
