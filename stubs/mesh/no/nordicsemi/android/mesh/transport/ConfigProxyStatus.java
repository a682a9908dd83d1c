/*
 * Stand-in for the Bluetooth mesh library (package no.nordicsemi.android.mesh, not served): Config GATT Proxy Status: the proxy state (1 is enabled).
 */
package no.nordicsemi.android.mesh.transport;

public class ConfigProxyStatus extends MeshMessage {
    public final boolean isProxyFeatureEnabled;

    public ConfigProxyStatus(byte[] parameters) {
        super(0x8014, parameters);
        isProxyFeatureEnabled = parameters.length > 0 && parameters[0] == 1;
    }
}
