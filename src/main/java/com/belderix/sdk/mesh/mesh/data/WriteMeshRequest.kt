package com.belderix.sdk.mesh.mesh.data

/**
 * A mesh PDU to write to the provisioning or proxy data-in characteristic.
 */
class WriteMeshRequest(val data: ByteArray) : IRequest
