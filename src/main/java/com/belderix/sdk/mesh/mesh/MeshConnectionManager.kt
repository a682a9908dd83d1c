/*
 * Lets callers scan for, connect to and provision mesh nodes by device UUID by wrapping an
 * NrfMeshRepository. Per-UUID callbacks and unicast addresses are kept in three maps keyed by the
 * upper-cased UUID. The repository reports connection and provisioning events back through the two
 * handlers installed in init, which route each event to the matching per-UUID listener.
 * startProvisioning needs an address registered beforehand with
 * setUnprovisionedNodeUnicastAddress. The later authentication, confirmation and data steps are
 * passed straight to the repository. destroyProvisioningData drops one UUID's entries, or all of
 * them, together with the repository's cache.
 */
package com.belderix.sdk.mesh.mesh

import android.bluetooth.BluetoothDevice

import com.belderix.sdk.mesh.MXMesh
import com.belderix.sdk.mesh.bean.MeshState
import com.belderix.sdk.mesh.callback.scan.AbsScanListener
import com.belderix.sdk.mesh.mesh.data.IRequest

import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import no.nordicsemi.android.mesh.MeshNetwork
import no.nordicsemi.android.mesh.NetworkKey
import no.nordicsemi.android.mesh.logger.MeshLogger
import no.nordicsemi.android.mesh.provisionerstates.ProvisioningState.States
import no.nordicsemi.android.mesh.utils.AuthenticationOOBMethods
import no.nordicsemi.android.mesh.utils.MeshParserUtils

class MeshConnectionManager(private val mNrfMeshManager: NrfMeshRepository) {
    /**
     * Per-UUID connection listeners; while one is registered for a UUID, it receives that UUID's
     * states instead of the global MXMesh.connectStateCallback.
     */
    private val mSingleConnectCallback: MutableMap<String, (MeshState) -> Unit> by lazy { mutableMapOf() }

    /**
     * Listener for each UUID being identified or provisioned, set by identifyNode or
     * startProvisioning and removed on completion or by destroyProvisioningData.
     */
    private val mProvisioningStatesCallback: MutableMap<String, (MeshState, data: Map<String, Any>?) -> Unit> by lazy { mutableMapOf() }

    /**
     * Unicast address to assign each node; filled only by setUnprovisionedNodeUnicastAddress and
     * required by startProvisioning.
     */
    private val unprovisionedNodeUnicastAddressMap: MutableMap<String, Int> by lazy { mutableMapOf() }

    init {
        mNrfMeshManager.setConnectionStateCallback { uuid, connectionState ->
            MeshLogger.debug(TAG,"connectionState: ${connectionState.msg}")
            // Each state goes to exactly one listener: the per-UUID one if present, otherwise the
            // global one, which may itself be null.
            if (mSingleConnectCallback.containsKey(uuid)) {
                mSingleConnectCallback[uuid]?.invoke(connectionState)
            } else {
                MXMesh.connectStateCallback?.invoke(connectionState)
            }
        }

        // Events for a UUID with no registered listener are dropped without logging.
        mNrfMeshManager.setProvisioningStateCallback { uuid, provisionerProgress ->
            mProvisioningStatesCallback[uuid]?.also { callback ->
                when (provisionerProgress.state) {
                    States.PROVISIONING_INVITE -> MeshLogger.debug(TAG,"sending provisioning invite...")
                    States.PROVISIONING_CAPABILITIES -> {
                        MeshLogger.debug(TAG,"provisioning capabilities received...")
                        // Capabilities are passed on as a hex string under "data"; for example,
                        // bytes 0x01 0x0A become "010A", since the false flag leaves out the 0x
                        // prefix.
                        CoroutineScope(Dispatchers.IO).launch {
                            val result = mutableMapOf<String, Any>("uuid" to uuid)
                            provisionerProgress.data?.let { result["data"] = MeshParserUtils.bytesToHex(it, false) }
                            callback.invoke(MeshState.PROVISIONING_CAPABILITIES_RECEIVED, result)
                        }
                    }
                    States.PROVISIONING_AUTHENTICATION_STATIC_OOB_WAITING -> {
                        // The key is generated on the repository's callback thread before
                        // switching to IO; an empty key is reported as FAIL carrying only the
                        // uuid.
                        val confirmationKey = mNrfMeshManager.generateConfirmationKey(uuid)
                        CoroutineScope(Dispatchers.IO).launch {
                            if (confirmationKey.isEmpty()) callback.invoke(MeshState.FAIL, mapOf("uuid" to uuid))
                            else {
                                MeshLogger.debug(TAG,"waiting for user authentication input...")
                                callback.invoke(MeshState.PROVISIONING_AUTHENTICATION_INPUT_WAITING, mapOf("uuid" to uuid, "data" to confirmationKey))
                            }
                        }
                    }
                    States.PROVISIONING_CONFIRMATION_RECEIVED -> {
                        val result = mutableMapOf<String, Any>("uuid" to uuid)
                        provisionerProgress.data?.let {
                            val data = MeshParserUtils.bytesToHex(it, false)
                            MeshLogger.debug(TAG,"provisioning confirmation received: $data")
                            result["data"] = data
                        }
                        CoroutineScope(Dispatchers.IO).launch {
                            callback.invoke(MeshState.PROVISIONING_CONFIRMATION_RECEIVED, result)
                        }
                    }
                    States.PROVISIONING_RANDOM_RECEIVED -> {
                        val result = mutableMapOf<String, Any>("uuid" to uuid)
                        provisionerProgress.data?.let {
                            val data = MeshParserUtils.bytesToHex(it, false)
                            MeshLogger.debug(TAG,"provisioning random received: $data")
                            result["data"] = data
                        }
                        CoroutineScope(Dispatchers.IO).launch {
                            callback.invoke(MeshState.PROVISIONING_RANDOM_RECEIVED, result)
                        }
                    }
                    States.PROVISIONING_COMPLETE -> {
                        MeshLogger.debug(TAG,"provisioning complete received...")
                        // Entries are removed before notifying, but the listener is already held
                        // in callback, so it still receives SUCCESS; any later event for this UUID
                        // finds no listener.
                        destroyProvisioningData(uuid)
                        CoroutineScope(Dispatchers.IO).launch {
                            callback.invoke(MeshState.SUCCESS, mapOf("uuid" to uuid))
                        }
                    }
                    States.PROVISIONING_FAILED -> {
                        MeshLogger.debug(TAG,"Provisioning failed received...")
                        // Unlike the other states, failure is reported synchronously on the
                        // calling thread and with no data map at all, not even the uuid.
                        callback.invoke(MeshState.FAIL, null)
                    }
                    else -> MeshLogger.debug(TAG,"provisionerProgress: ${provisionerProgress.state}")
                }
            }
        }
    }



    /**
     * Scan listeners and scanning are handled entirely by the repository; this class keeps no scan
     * state.
     */
    fun subscribeScanDataListener(scanListener: AbsScanListener) {
        mNrfMeshManager.subscribeScanDataListener(scanListener)
    }

    fun unSubscribeScanDataListener(scanListener: AbsScanListener) {
        mNrfMeshManager.unSubscribeScanDataListener(scanListener)
    }

    fun clearScanDataListener() = mNrfMeshManager.clearScanDataListener()

    fun startScan(filterServices: List<UUID>? = null) = mNrfMeshManager.startScan(filterServices)

    fun stopScan() = mNrfMeshManager.stopScan()

    /**
     * A null or empty uuid clears every UUID's listeners and addresses; otherwise only that UUID's
     * entries go. The repository cache is cleared with the uuid as passed, not upper-cased.
     */
    fun destroyProvisioningData(uuid: String?) {
        if (uuid.isNullOrEmpty()) {
            mProvisioningStatesCallback.clear()
            mSingleConnectCallback.clear()
            unprovisionedNodeUnicastAddressMap.clear()
        } else {
            uuid.uppercase(Locale.ROOT).also {
                mProvisioningStatesCallback.remove(it)
                mSingleConnectCallback.remove(it)
                unprovisionedNodeUnicastAddressMap.remove(it)
            }
        }
        mNrfMeshManager.clearProvisioningCache(uuid)
    }

    /**
     * A null or empty uuid drops all per-UUID listeners, so every state then goes to the global
     * callback; a null callback registers nothing and leaves any earlier listener for that UUID in
     * place.
     */
    fun connect(bluetoothDevice: BluetoothDevice, uuid: String?, callback: ((MeshState) -> Unit)?) {
        if ((uuid != null && uuid.isEmpty()) || uuid == null) mSingleConnectCallback.clear()
        else callback?.also { ca -> mSingleConnectCallback[uuid.uppercase(Locale.ROOT)] = ca }
        mNrfMeshManager.connect(bluetoothDevice, uuid)
    }

    /**
     * Mirrors connect: a null or empty uuid drops all connection listeners, otherwise only that
     * UUID's, before the repository disconnects.
     */
    fun disConnect(uuid: String?) {
        if ((uuid != null && uuid.isEmpty()) || uuid == null) mSingleConnectCallback.clear()
        else mSingleConnectCallback.remove(uuid.uppercase(Locale.ROOT))
        mNrfMeshManager.disconnect(uuid)
    }

    fun setUnprovisionedNodeUnicastAddress(uuid: String, unicastAddress: Int) {
        unprovisionedNodeUnicastAddressMap[uuid.uppercase(Locale.ROOT)] = unicastAddress
    }

    /**
     * Fails with NET_KEY_NOT_EXIST when there is no network or it has no primary network key; the
     * listener stored here replaces any earlier one for the UUID.
     */
    fun identifyNode(uuid: String, callback: (MeshState, Map<String, Any>?) -> Unit) {
        MeshLogger.debug(TAG, "identifyNode()")
        if (currentNetworkKey == null) callback.invoke(MeshState.NET_KEY_NOT_EXIST, null)
        else {
            val uuidString = uuid.uppercase(Locale.ROOT)
            if (uuidString.isEmpty()) callback.invoke(MeshState.UUID_EMPTY, null)
            else {
                mProvisioningStatesCallback[uuidString] = callback
                mNrfMeshManager.identifyNode(uuidString)
            }
        }
    }

    /**
     * Needs a loaded network and an address from setUnprovisionedNodeUnicastAddress; without the
     * address it reports PROVISIONING_UNICAST_ADDRESS_IS_NULL and registers no listener. For
     * example, after setUnprovisionedNodeUnicastAddress("abc", 5), startProvisioning("Abc", ...)
     * finds 5 under "ABC".
     */
    fun startProvisioning(uuid: String, authMethod : AuthenticationOOBMethods,callback: (MeshState, Map<String, Any>?) -> Unit) {
        MeshLogger.debug(TAG, "startProvisioning()")
        if (meshNetwork == null) callback.invoke(MeshState.NOT_INIT, null)
        else {
            val uuidString = uuid.uppercase(Locale.ROOT)
            if (uuidString.isEmpty()) callback.invoke(MeshState.UUID_EMPTY, null)
            else unprovisionedNodeUnicastAddressMap[uuidString]?.let { unicastAddress ->
                mProvisioningStatesCallback[uuidString] = callback
                mNrfMeshManager.startProvisioning(uuidString, unicastAddress, authMethod)
            } ?: callback.invoke(MeshState.PROVISIONING_UNICAST_ADDRESS_IS_NULL, null)
        }
    }
    fun resetMeshNetwork() {
        MeshLogger.debug(TAG,"resetMeshNetwork()")
        mNrfMeshManager.resetMeshNetwork()
    }

    /**
     * Fetched from the repository on every access rather than stored.
     */
    val meshNetwork: MeshNetwork? get() = mNrfMeshManager.getMeshNetwork()

    val isConnectedToProxy get() = mNrfMeshManager.isConnectedToProxy()

    /**
     * Null both when no network exists and when the network has no primary key.
     */
    val currentNetworkKey: NetworkKey? get() = meshNetwork?.primaryNetworkKey

    fun setIvIndexUpdatedCallback(callback: ((ivIndex: Int) -> Unit)?) {
        mNrfMeshManager.setIvIndexUpdatedCallback(callback)
    }

    /**
     * Read and written straight through the repository; nothing is cached here.
     */
    var ivIndex: Int
        get() = mNrfMeshManager.getIvIndex()
        set(ivIndex) = mNrfMeshManager.setIvIndex(ivIndex)

    /**
     * These steps are passed on unchanged, with the uuid not upper-cased, unlike the methods above
     * that touch the maps.
     */
    fun sendProvisioningAuthentication(uuid: String, authentication: String) = mNrfMeshManager.setProvisioningAuthentication(uuid, authentication)

    fun sendProvisioningConfirmation(uuid: String, provisioningConfirmationValue: String, provisioningRandomConfirmationValue: String) = mNrfMeshManager.sendProvisioningConfirmation(uuid, provisioningConfirmationValue, provisioningRandomConfirmationValue)

    fun sendProvisioningData(uuid: String) = mNrfMeshManager.sendProvisioningData(uuid)

    fun setOtherService(uuid: String, iRequest: IRequest) = mNrfMeshManager.setOtherService(uuid, iRequest)

    private companion object {
        const val TAG = "MeshConnectionManager"
    }
}
