/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): the states of a provisioning.
 */
package no.nordicsemi.android.mesh.provisionerstates;

public final class ProvisioningState {
    private ProvisioningState() {
    }

    public enum States {
        PROVISIONING_INVITE(0),
        PROVISIONING_CAPABILITIES(1),
        PROVISIONING_AUTHENTICATION_STATIC_OOB_WAITING(2),
        PROVISIONING_CONFIRMATION_RECEIVED(3),
        PROVISIONING_RANDOM_RECEIVED(4),
        PROVISIONING_COMPLETE(5),
        PROVISIONING_FAILED(6);

        public final int state;

        States(int state) {
            this.state = state;
        }

        public static States fromStatusCode(int statusCode) {
            for (States s : values()) if (s.state == statusCode) return s;
            throw new IllegalArgumentException("unknown provisioning state " + statusCode);
        }
    }
}
