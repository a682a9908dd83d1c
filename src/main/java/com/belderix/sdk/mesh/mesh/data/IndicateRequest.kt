/*
 * Request to turn indications on or off for one characteristic of a service.
 */
package com.belderix.sdk.mesh.mesh.data

import java.util.UUID

class IndicateRequest(
    val isEnable: Boolean,
    val serviceUUID: UUID,
    val indicateUUID: UUID
) :
    IRequest
