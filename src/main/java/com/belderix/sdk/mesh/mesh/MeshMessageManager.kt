/*
 * Handles mesh traffic through the NrfMeshRepository. It registers one message callback on
 * construction, logs each message, and settles pending requests held in MeshHandler using a key
 * built from the hex opcode plus the source address or a fixed suffix. When a sender matches, its
 * runnable is removed from MeshHandler before its callback runs. Vendor payloads become a map
 * holding uuid, element_index and optional data. The send methods pass work straight to the
 * repository and register nothing.
 */
package com.belderix.sdk.mesh.mesh

import com.belderix.sdk.mesh.MXMesh
import com.belderix.sdk.mesh.MeshHandler
import com.belderix.sdk.mesh.bean.MeshState
import com.belderix.sdk.mesh.util.MeshMessageUtil
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import no.nordicsemi.android.mesh.logger.MeshLogger
import no.nordicsemi.android.mesh.transport.ConfigProxyStatus
import no.nordicsemi.android.mesh.transport.MeshMessage
import no.nordicsemi.android.mesh.transport.ProxyConfigFilterStatus
import no.nordicsemi.android.mesh.transport.VendorModelMessageStatus
import no.nordicsemi.android.mesh.utils.MeshAddress

/**
 * Routes every incoming mesh message to the pending sender whose callback key matches it. Replies
 * with no registered sender are dropped, except a node's vendor messages, which then go to
 * MXMesh.meshMsgCallback.
 */
class MeshMessageManager(private val mNrfMeshManager: NrfMeshRepository) {

    companion object {
        private const val TAG = "MeshMessageManager"
    }

    /**
     * Registration happens in init, so messages can arrive as soon as the manager is constructed.
     */
    init {
        mNrfMeshManager.setMeshMessageCallback { meshMsg: MeshMessage ->
            val opCode = String.format("%02X", meshMsg.opCode)
            val src = MeshAddress.formatAddress(meshMsg.src)
            val dst = MeshAddress.formatAddress(meshMsg.dst)
            MeshLogger.debug(
                TAG,
                "opcode: $opCode,src: $src,dst: $dst"
            )
            if (meshMsg is VendorModelMessageStatus) {//透传数据
                decodeMeshData(meshMsg)
            }else if (meshMsg is ConfigProxyStatus){//查询代理后的回复信息
                val callbackKey = "${opCode}_${src}"
                MeshHandler.getMeshMsgSender(callbackKey)?.callback?.let {
                    MeshHandler.removeRunnable(callbackKey)
                    // A reply whose proxy feature is off still settles the request, but with
                    // DEVICE_NOT_SUPPORTED.
                    if (meshMsg.isProxyFeatureEnabled){
                        it.invoke(MeshState.SUCCESS, null)
                    }else{
                        it.invoke(MeshState.DEVICE_NOT_SUPPORTED, null)
                    }
                }
            }else if (meshMsg is ProxyConfigFilterStatus){//设置白名单后的回复信息
                // The suffix is the literal "0000", not the source address, so a filter status
                // from any proxy settles whatever sender holds this key.
                val callbackKey = "${opCode}_0000"
                MeshHandler.getMeshMsgSender(callbackKey)?.callback?.let {
                    MeshHandler.removeRunnable(callbackKey)
                    it.invoke(MeshState.SUCCESS, null)
                }
            }else{
                // Any other reply counts as SUCCESS, and its contents are not inspected.
                val callbackKey = "${opCode}_${src}"
                MeshHandler.getMeshMsgSender(callbackKey)?.callback?.let {
                    MeshHandler.removeRunnable(callbackKey)
                    it.invoke(MeshState.SUCCESS, null)
                }
            }
        }
    }


    /**
     * Only encodes and sends; any callback must be registered in MeshHandler by the caller.
     */
    fun sendMeshData(dst: Int, message: MeshMessage) {
        MeshLogger.debug(TAG, "sendMeshData()")
        mNrfMeshManager.createMeshPdu(dst, message)
    }

    private fun decodeMeshData(message: VendorModelMessageStatus) {
        val src = message.src
        // A message from an unknown node, or from a node with no uuid, is dropped with no
        // callback.
        val node = mNrfMeshManager.getMeshNetwork()?.getNode(src)
        node?.let {
            val uuid = it.uuid?.uppercase(Locale.getDefault())
            uuid?.let { u ->
                val dataMap = HashMap<String, Any>()
                dataMap.put("uuid", u)
                dataMap.put("element_index", it.getElementIndexByAddress(src))
                val params = message.parameters
                // Data is added only when there are at least two bytes. A one-byte payload carries
                // just the tid, so the map has no "data" key.
                if (params.size - 1 > 0) {
                    val data = ByteArray(params.size - 1)
                    System.arraycopy(params, 1, data, 0, data.size)
                    dataMap.put("data", data)
                }
                // the first parameter byte is the transaction id; an empty payload has none, and
                // so matches no request
                val tid = if (params.isEmpty()) "" else String.format("%02X", params[0])
                MeshLogger.debug(TAG, "tid: $tid,dataMap: $dataMap")
                val callbackKey = MeshMessageUtil.generateCallbackKey(tid, u)
                // The sender is looked up now but invoked on an IO coroutine. If there is no
                // sender, or it has no callback, the map goes to MXMesh.meshMsgCallback instead.
                val messageSender = MeshHandler.getMeshMsgSender(callbackKey)
                CoroutineScope(Dispatchers.IO).launch {
                    messageSender?.callback?.let { callback ->
                        MeshHandler.removeRunnable(callbackKey)
                        callback.invoke(MeshState.SUCCESS, dataMap)
                    } ?: MXMesh.meshMsgCallback?.invoke(dataMap)
                }
            }
        }
    }

    /**
     * Passes the uuid and raw bytes to the repository unchanged.
     */
    fun sendOtherData(uuid: String, data: ByteArray) {
        MeshLogger.debug(TAG, "sendOtherData()")
        mNrfMeshManager.sendOtherData(uuid, data)
    }

}
