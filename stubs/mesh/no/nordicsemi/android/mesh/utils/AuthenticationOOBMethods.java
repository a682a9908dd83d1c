/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): the authentication methods of provisioning.
 */
package no.nordicsemi.android.mesh.utils;

public enum AuthenticationOOBMethods {
    NO_OOB, STATIC_OOB, OUTPUT_OOB, INPUT_OOB
}
