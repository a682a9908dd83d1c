package com.belderix.sdk.mesh.mesh.data

import java.util.UUID

/**
 * Data to write to a characteristic of another service.
 */
class WriteRequest(val serviceUUID: UUID, val writeUUID: UUID, val data: ByteArray) : IRequest
