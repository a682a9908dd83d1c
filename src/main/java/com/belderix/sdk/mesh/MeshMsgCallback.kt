package com.belderix.sdk.mesh

import com.belderix.sdk.mesh.bean.MeshState

/**
 * Answer to a mesh message: its state and, for a node's reply, the decoded data.
 */
typealias MeshMsgCallback = (MeshState, Map<String, Any>?) -> Unit
