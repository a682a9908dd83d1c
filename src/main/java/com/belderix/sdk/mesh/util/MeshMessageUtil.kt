package com.belderix.sdk.mesh.util

import com.belderix.sdk.mesh.MeshHandler
import java.util.Locale

/**
 * Transaction ids of vendor messages and the keys under which their replies are awaited.
 */
object MeshMessageUtil {
    private var tid = 0

    /**
     * The next transaction id as two hex digits, 00 to FF and round again.
     */
    val nextMeshMessageTid: String
        @Synchronized get() {
            tid = (tid + 1) and 0xFF
            return String.format("%02X", tid)
        }

    /**
     * A node's reply carries the request's tid as its first byte; with the node's uuid it names
     * the pending request.
     */
    fun generateCallbackKey(tid: String, uuid: String): String = "${tid}_$uuid".uppercase(Locale.ROOT)

    fun removeMessageCallback(tid: String, uuid: String) = MeshHandler.removeRunnable(generateCallbackKey(tid, uuid))
}
