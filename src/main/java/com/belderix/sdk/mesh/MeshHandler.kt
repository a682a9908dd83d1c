/*
 * Tracks pending mesh requests by key and runs their timeouts on one dedicated handler thread.
 * addRunnable registers a sender, replacing any earlier one with the same key, and can post a
 * TimeOutRunnable delayed by timeoutMillis. When the timer fires with retry set, it resends the
 * message once and waits again. The next expiry reports TIME_OUT to the callback and may
 * unregister the key. removeRunnable cancels the pending timer and forgets the sender.
 */
package com.belderix.sdk.mesh

import android.os.Handler
import android.os.HandlerThread
import com.belderix.sdk.mesh.bean.MeshMsgSender
import com.belderix.sdk.mesh.bean.MeshState
import no.nordicsemi.android.mesh.logger.MeshLogger

object MeshHandler {
    private const val TAG = "MeshHandler"

    private val handlerThread = HandlerThread("BLEMeshModule")

    private var mHandler: Handler

    /**
     * The thread must be started before its looper exists, so the Handler is built only after
     * start.
     */
    init {
        handlerThread.start()
        mHandler = Handler(handlerThread.looper)
    }

    private val requestMaps: MutableMap<String, MeshMsgSender> by lazy { mutableMapOf<String, MeshMsgSender>() }

    private val runnableMaps: MutableMap<String, TimeOutRunnable> by lazy { mutableMapOf<String, TimeOutRunnable>() }


    @Synchronized
    fun removeRunnable(method: String) {
        requestMaps.remove(method)
        runnableMaps[method]?.also {
            mHandler.removeCallbacks(it)
            // The retry flag is cleared on the shared sender object as well, not only on the map
            // entry.
            it.meshMsgSender.isRetry = false
            runnableMaps.remove(it.meshMsgSender.key)
            MeshLogger.info(TAG,"remove callback key: $method")
        }
    }

    @Synchronized
    fun addRunnable(meshMsgSender: MeshMsgSender) {
        // Senders without a callback are never tracked or timed.
        meshMsgSender.callback ?: return
        // Re-adding a key cancels its earlier timer, so each key has at most one timer.
        removeRunnable(meshMsgSender.key)
        requestMaps[meshMsgSender.key] = meshMsgSender
        // With isTimeout false the sender only stays in requestMaps for lookup until removed.
        if (meshMsgSender.isTimeout) {
            val runnable = TimeOutRunnable(meshMsgSender)
            runnableMaps[meshMsgSender.key] = runnable
            mHandler.postDelayed(runnable, meshMsgSender.timeoutMillis)
            MeshLogger.info(TAG,"add callback key: ${meshMsgSender.key}")
        }
    }


    fun getMeshMsgSender(meshMsgSenderKey: String): MeshMsgSender? {
        return requestMaps[meshMsgSenderKey]
    }


    private class TimeOutRunnable constructor(
        var meshMsgSender: MeshMsgSender
    ) : Runnable {

        override fun run() {
            // For example, with 3000 ms and retry on, the resend happens at 3 s and TIME_OUT at 6
            // s.
            if (meshMsgSender.isRetry) {
                MeshLogger.warn(TAG,"mesh retry key: ${meshMsgSender.key}")
                MXMesh.sendMessage(
                    meshMsgSender.key,
                    meshMsgSender.dst,
                    meshMsgSender.message,
                    null
                )
                meshMsgSender.isRetry = false
                // Waits again only while still registered: a reply may have removed it meanwhile.
                synchronized(MeshHandler) {
                    if (runnableMaps[meshMsgSender.key] === this) mHandler.postDelayed(this, meshMsgSender.timeoutMillis)
                }
            } else {
                MeshLogger.error(TAG,"mesh timeout key: ${meshMsgSender.key}")
                // The callback is read from requestMaps, so a key removed meanwhile gets no
                // timeout report.
                requestMaps[meshMsgSender.key]?.callback?.invoke(MeshState.TIME_OUT, null)
                if (meshMsgSender.isAutoRemoveCallback) {
                    removeRunnable(meshMsgSender.key)
                }
            }
        }
    }
}
