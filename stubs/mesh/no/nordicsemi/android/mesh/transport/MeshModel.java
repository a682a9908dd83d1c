/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): a model of an element, with the app keys bound to it.
 */
package no.nordicsemi.android.mesh.transport;

import java.util.ArrayList;
import java.util.List;

public class MeshModel {
    protected final int modelId;
    public final List<Integer> boundAppKeyIndexes = new ArrayList<>();

    public MeshModel(int modelId) {
        this.modelId = modelId;
    }

    public int getModelId() {
        return modelId;
    }

    public void setBoundAppKeyIndex(int appKeyIndex) {
        if (!boundAppKeyIndexes.contains(appKeyIndex)) boundAppKeyIndexes.add(appKeyIndex);
    }
}
