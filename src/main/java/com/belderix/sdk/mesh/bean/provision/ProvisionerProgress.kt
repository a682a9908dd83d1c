/*
 * Holds one provisioning step's state and the optional raw bytes that came with it.
 */
package com.belderix.sdk.mesh.bean.provision

import no.nordicsemi.android.mesh.provisionerstates.ProvisioningState

class ProvisionerProgress(var state: ProvisioningState.States, val data: ByteArray? = null)
