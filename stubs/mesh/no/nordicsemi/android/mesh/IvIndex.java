/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): the IV index of a network.
 */
package no.nordicsemi.android.mesh;

import java.util.Calendar;

public class IvIndex {
    public final int ivIndex;
    public final boolean isIvUpdateActive;
    public final Calendar transitionDate;

    public IvIndex(int ivIndex, boolean isIvUpdateActive, Calendar transitionDate) {
        this.ivIndex = ivIndex;
        this.isIvUpdateActive = isIvUpdateActive;
        this.transitionDate = transitionDate;
    }
}
