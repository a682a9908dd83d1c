/*
 * Request to turn notifications on or off for one characteristic of a service.
 */
package com.belderix.sdk.mesh.mesh.data

import java.util.UUID

class NotifyRequest(
    val isEnable: Boolean,
    val serviceUUID: UUID,
    val notifyUUID: UUID
) :
    IRequest
