package com.belderix.sdk.mesh.callback.scan

/**
 * Takes unprovisioned devices; shouldResult and parseBusinessData see the mesh beacon data.
 */
abstract class ScanProvisioningListener : AbsScanListener(ScanListenerType.PROVISIONING)
