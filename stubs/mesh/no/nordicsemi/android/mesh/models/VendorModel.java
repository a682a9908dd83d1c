/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): a vendor model; its 32-bit id holds the company identifier in its upper half.
 */
package no.nordicsemi.android.mesh.models;

import no.nordicsemi.android.mesh.transport.MeshModel;

public class VendorModel extends MeshModel {
    public final int companyIdentifier;

    public VendorModel(int modelId) {
        super(modelId);
        this.companyIdentifier = modelId >>> 16;
    }
}
