/*
 * Describes one pending mesh request: destination, message, lookup key, callback and timeout, plus
 * flags for timing, a single resend and removal after timeout.
 */
package com.belderix.sdk.mesh.bean

import no.nordicsemi.android.mesh.transport.MeshMessage

data class MeshMsgSender constructor(
     var dst: Int,
     var message: MeshMessage,
     var key: String,
     var callback: ((MeshState, Map<String, Any>?) -> Unit)?,
     var timeoutMillis: Long,
     var isTimeout: Boolean = true,
     var isRetry: Boolean = true,
     var isAutoRemoveCallback: Boolean = true
)
