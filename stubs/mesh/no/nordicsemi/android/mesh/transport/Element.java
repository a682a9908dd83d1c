/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): an element of a node: its address, index and models by id.
 */
package no.nordicsemi.android.mesh.transport;

import java.util.Map;

public class Element {
    public final int elementAddress;
    public final int index;
    public final Map<Integer, MeshModel> meshModels;

    public Element(int elementAddress, int index, Map<Integer, MeshModel> meshModels) {
        this.elementAddress = elementAddress;
        this.index = index;
        this.meshModels = meshModels;
    }
}
