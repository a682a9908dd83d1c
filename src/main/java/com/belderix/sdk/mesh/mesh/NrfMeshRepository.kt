/*
 * Wraps the Nordic mesh library for an Android app: it scans for devices, keeps one BLE connection
 * per device, routes provisioning and mesh PDUs over those connections and reports results through
 * settable callbacks. Scan results are split three ways: provisioning beacons, proxy adverts that
 * match the loaded network, and anything else. Each group goes to the subscribed listeners of the
 * matching type. Connections live in a map keyed by the upper-cased device UUID, or by PROXY when
 * no UUID is given. A second map from MAC address to that key lets the per-connection BLE
 * callbacks find their entry. The library calls back into this class to send PDUs, ask for the MTU
 * and report provisioning and message events, and these are passed on to the app's callbacks.
 */
package com.belderix.sdk.mesh.mesh

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.ParcelUuid
import com.belderix.sdk.mesh.bean.ExtendedBluetoothDevice
import com.belderix.sdk.mesh.bean.MeshState
import com.belderix.sdk.mesh.bean.provision.ProvisionerProgress
import com.belderix.sdk.mesh.callback.scan.AbsScanListener
import com.belderix.sdk.mesh.callback.scan.ScanListenerType
import com.belderix.sdk.mesh.callback.scan.ScanProvisioningListener
import com.belderix.sdk.mesh.callback.scan.ScanProxyListener
import com.belderix.sdk.mesh.mesh.data.IRequest
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import no.nordicsemi.android.mesh.IvIndex
import no.nordicsemi.android.mesh.MeshManagerApi
import no.nordicsemi.android.mesh.MeshManagerCallbacks
import no.nordicsemi.android.mesh.MeshNetwork
import no.nordicsemi.android.mesh.MeshProvisioningStatusCallbacks
import no.nordicsemi.android.mesh.MeshStatusCallbacks
import no.nordicsemi.android.mesh.UnprovisionedBeacon
import no.nordicsemi.android.mesh.logger.MeshLogger
import no.nordicsemi.android.mesh.provisionerstates.ProvisioningState.States
import no.nordicsemi.android.mesh.provisionerstates.UnprovisionedMeshNode
import no.nordicsemi.android.mesh.transport.MeshMessage
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode
import no.nordicsemi.android.mesh.utils.AuthenticationOOBMethods
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings

/**
 * Implements all four callback interfaces itself, so one instance is both the library's transport
 * and the BLE managers' listener; the init block registers it with MeshManagerApi.
 */
class NrfMeshRepository(private val mContext: Context) : MeshManagerCallbacks,
    BleMeshManagerCallbacks, MeshProvisioningStatusCallbacks, MeshStatusCallbacks {

    companion object {
        private const val TAG = "NrfMeshRepository"
        private const val PROXY_KEY = "PROXY"
    }

    /**
     * Built from the same context; it owns the mesh network state and provisioning handlers used
     * by every provisioning and PDU method below.
     */
    private val mMeshManagerApi: MeshManagerApi = MeshManagerApi(mContext)
    /**
     * Connection per key: the upper-cased device UUID, or PROXY_KEY for a connection made without
     * a UUID. connect() replaces an existing entry under the same key.
     */
    private val bleMeshManagerMap: HashMap<String, BleMeshManager> by lazy { HashMap<String, BleMeshManager>() }
    /**
     * Maps a device MAC address to the key used in bleMeshManagerMap, so BLE callbacks, which only
     * carry the MAC, can name the device. internalDisConnect does not remove entries here; only
     * disconnect(null) clears it.
     */
    private val tempMacUUIDMap: HashMap<String, String> by lazy { HashMap<String, String>() }
    /**
     * A copy-on-write list, so each dispatch loop iterates a snapshot. A listener added or removed
     * during a scan callback only takes effect from the next result.
     */
    private val scanDataListeners: CopyOnWriteArrayList<AbsScanListener> by lazy { CopyOnWriteArrayList<AbsScanListener>() }
    private var mMeshNetwork: MeshNetwork? = null
    /**
     * Set only by startScan and cleared on the IO thread after startScan returns or throws; it is
     * a plain var, not volatile.
     */
    internal var mIsStartingScanning = false
    internal val mScanCallbacks: ScanCallback

    /**
     * Receives the key from tempMacUUIDMap, so a proxy connection reports "PROXY" and an unknown
     * MAC reports an empty string.
     */
    private var connectStateCallback: ((uuid: String, state: MeshState) -> Unit)? = null

    private var provisioningStateCallback: ((uuid: String, progress: ProvisionerProgress) -> Unit)? =
        null
    private var meshMessageCallback: ((meshMessage: MeshMessage) -> Unit)? = null
    private var ivIndexUpdatedCallback: ((ivIndex: Int) -> Unit)? = null

    /**
     * Callbacks are registered before loadMeshNetwork, so onNetworkLoaded and later events already
     * have this instance as their receiver.
     */
    init {
        mMeshManagerApi.setMeshManagerCallbacks(this)
        mMeshManagerApi.setProvisioningStatusCallbacks(this)
        mMeshManagerApi.setMeshStatusCallbacks(this)
        mMeshManagerApi.loadMeshNetwork()
        // 初始化Scan
        mScanCallbacks = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                parseScanData(result)
            }

            // Batched results go through the same parser one by one, in list order.
            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                results.forEach { parseScanData(it) }
            }
        }
    }

    /**
     * 搜索
     *
     * @param filterServices 服务过滤器
     */
    fun startScan(filterServices: List<UUID>? = null) {
        // The flag blocks a second start while the coroutine is still running. It is cleared on
        // the IO thread once startScan has been issued or has failed (Bluetooth off).
        if (mIsStartingScanning) {
            return
        }
        // Any running scan on the same callback is stopped before the new one starts, so the new
        // filters and settings replace the old ones.
        mIsStartingScanning = true
        stopScan()
        CoroutineScope(Dispatchers.IO).launch {
            // Stays null when filterServices is null; otherwise each UUID becomes its own
            // ScanFilter.
            val filters = filterServices?.map {
                ScanFilter.Builder().setServiceUuid(ParcelUuid(it)).build()
            }
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
            try {
                BluetoothLeScannerCompat.getScanner().startScan(filters, settings, mScanCallbacks)
            } catch (e: IllegalStateException) {
                MeshLogger.error(TAG, "startScan() error: ${e.message}")
            }
            // Reached on both success and IllegalStateException, so a failed start does not leave
            // startScan blocked.
            mIsStartingScanning = false
        }
    }

    fun stopScan() {
        MeshLogger.debug(TAG, "stopScan()")
        BluetoothLeScannerCompat.getScanner().stopScan(mScanCallbacks)
    }

    /**
     * 扫描返回
     *
     * @param result 扫描结果
     */
    internal fun parseScanData(result: ScanResult) {
        // 1、解析特定的uuid
        val scanRecord = result.scanRecord ?: return
        // The provisioning UUID is tested first, so a record that lists both the provisioning and
        // the proxy service is handled as provisioning only.
        if (scanRecord.serviceUuids?.contains(ParcelUuid(BleMeshManager.MESH_PROVISIONING_UUID)) == true) {
            // 2、PROVISIONING
            updateProvisioningScanData(result)
        } else if (scanRecord.serviceUuids?.contains(ParcelUuid(BleMeshManager.MESH_PROXY_UUID)) == true) {
            // 3、PROXY
            updateProxyScanData(result)
        } else {
            // 4、other
            updateOtherScanData(result)
        }
    }

    private fun updateProvisioningScanData(result: ScanResult) {
        val scanBytes = result.scanRecord?.bytes
        if (scanBytes == null) {
            MeshLogger.warn(TAG, "scanBytes is null, device(1827): ${result.device}")
            return
        }
        var meshBeaconData: ByteArray? = null
        var uuid: String? = null
        try {
            // The beacon bytes are pulled out of the full scan record; only an UnprovisionedBeacon
            // yields a UUID, upper-cased with the root locale to match the map keys.
            meshBeaconData = mMeshManagerApi.getMeshBeaconData(scanBytes)
            val meshBeacon = mMeshManagerApi.getMeshBeacon(meshBeaconData)
            if (meshBeacon is UnprovisionedBeacon) {
                uuid = meshBeacon.uuid.toString().uppercase(Locale.ROOT)
            } else {
                MeshLogger.warn(TAG, "!is unprovisionedBeacon, device(1827): ${result.device}")
            }
        } catch (e: Exception) {
            MeshLogger.error(TAG, "Error: ${e.message}")
        }
        // Covers three cases: the library threw, the beacon was not unprovisioned, or it had an
        // empty UUID. No listener is called in any of them.
        if (meshBeaconData == null || uuid.isNullOrEmpty()) {
            MeshLogger.warn(TAG, "meshBeaconData or uuid is null, device(1827): ${result.device}")
            return
        }
        // mesh
        MeshLogger.debug(TAG, "scan mesh device(1827): ${result.device}")
        // A ScanProvisioningListener is tested and parsed against the extracted beacon data,
        // whatever its listener type. Other listeners must have type PROVISIONING and are given
        // the whole scan record bytes.
        scanDataListeners.forEach { listener ->
            if (listener is ScanProvisioningListener) {
                if (listener.shouldResult(meshBeaconData)) {
                    listener.onResult(
                        ExtendedBluetoothDevice(
                            result, uuid, listener.parseBusinessData(meshBeaconData)
                        )
                    )
                }
            } else {
                if (listener.getScanListenerType() == ScanListenerType.PROVISIONING) {
                    if (listener.shouldResult(scanBytes)) {
                        listener.onResult(
                            ExtendedBluetoothDevice(
                                result, uuid, listener.parseBusinessData(result.scanRecord!!.bytes!!)
                            )
                        )
                    }
                }
            }
        }
    }

    private fun updateProxyScanData(result: ScanResult) {
        val serviceData =
            result.scanRecord?.getServiceData(ParcelUuid(BleMeshManager.MESH_PROXY_UUID))
        var isMatched: Boolean
        try {
            // A proxy advert counts only if it carries a network identity and that network ID
            // matches the loaded network. An exception from either check is treated as no match.
            isMatched =
                mMeshManagerApi.isAdvertisingWithNetworkIdentity(serviceData)
            if (isMatched) {
                isMatched = mMeshManagerApi.networkIdMatches(serviceData)
            }
        } catch (e: Exception) {
            MeshLogger.error(TAG, "Error: ${e.message}")
            isMatched = false
        }
        if (!isMatched) {
            MeshLogger.warn(TAG, "serviceData is not match, device(1828): ${result.device}")
            return
        }
        MeshLogger.debug(TAG, "scan mesh device(1828): ${result.device}")
        // Proxy results carry no UUID. A ScanProxyListener gets the result whatever its type;
        // other listeners need type PROXY. Both are tested on the full record bytes.
        scanDataListeners.forEach { listener ->
            if (listener is ScanProxyListener) {
                if (listener.shouldResult(result.scanRecord!!.bytes!!)) {
                    listener.onResult(
                        ExtendedBluetoothDevice(
                            result
                        )
                    )
                }
            } else {
                if (listener.getScanListenerType() == ScanListenerType.PROXY) {
                    if (listener.shouldResult(result.scanRecord!!.bytes!!)) {
                        listener.onResult(ExtendedBluetoothDevice(result))
                    }
                }
            }
        }
    }

    private fun updateOtherScanData(result: ScanResult) {
        val scanBytes = result.scanRecord?.bytes
        if (scanBytes == null) {
            MeshLogger.warn(TAG, "scanBytes is null, device(other): ${result.device}")
            return
        }
        MeshLogger.debug(TAG, "scan non mesh device: ${result.device}")
        // Only listeners of type OTHER are offered non-mesh devices; business data is parsed from
        // the full record bytes.
        scanDataListeners.forEach { listener ->
            if (listener.getScanListenerType() == ScanListenerType.OTHER) {
                if (listener.shouldResult(
                        result.scanRecord!!.bytes!!
                    ) && listener.shouldResult(scanBytes)
                ) {
                    listener.onResult(
                        ExtendedBluetoothDevice(
                            scanResult = result,
                            businessDataMap = listener.parseBusinessData(scanBytes)
                        )
                    )
                }
            }
        }
    }

    /**
     * 连接
     *
     * @param bluetoothDevice 蓝牙设备
     */
    fun connect(bluetoothDevice: BluetoothDevice, uuid: String?) {
        val deviceMac = bluetoothDevice.address
        MeshLogger.debug(TAG, "connect() uuid: $uuid")
        // 释放原来的旧连接，并使用新连接; 为空使用PROXY_KEY
        val key = if (uuid.isNullOrEmpty()) PROXY_KEY else uuid.uppercase(Locale.ROOT)
        val oldBleMeshManager: BleMeshManager? = bleMeshManagerMap[key]
        if (oldBleMeshManager != null) {
            MeshLogger.debug(TAG, "release old connected")
            // The old GATT is closed and the calling thread is blocked for 500 ms before the
            // replacement manager is created and stored under the same key.
            oldBleMeshManager.closeGatt()
            Thread.sleep(500)
        }
        // Stored before connecting, so callbacks that arrive during the connection attempt can
        // already resolve this MAC to the key.
        tempMacUUIDMap[deviceMac] = key
        val bleMeshManager = BleMeshManager(mContext, this)
        bleMeshManagerMap[key] = bleMeshManager
        // 连接
        bleMeshManager.connect(bluetoothDevice)
    }

    fun disconnect(uuid: String?) {
        if (!uuid.isNullOrEmpty()) {
            MeshLogger.debug(TAG, "disconnect() uuid: $uuid")
            // 退出指定uuid的设备
            internalDisConnect(uuid)
        } else {
            // 退出所有的设备
            val disConnectConnections = arrayListOf<BleMeshManager>()
            // Both maps are copied and cleared before any GATT is closed. Any callback for these
            // MACs that comes later finds no key and reports an empty uuid.
            disConnectConnections.addAll(bleMeshManagerMap.values)
            bleMeshManagerMap.clear()
            tempMacUUIDMap.clear()
            MeshLogger.debug(TAG, "disconnect() release all connections: ${disConnectConnections.size}")
            disConnectConnections.forEach { bleMeshManager ->
                bleMeshManager.closeGatt()
            }
            disConnectConnections.clear()
        }
    }

    /**
     * Upper-cases the key the same way connect() does, so callers may pass any case. A missing key
     * is ignored.
     */
    private fun internalDisConnect(uuid: String) {
        val key = uuid.uppercase(Locale.ROOT)
        val bleMeshManager = bleMeshManagerMap[key]
        bleMeshManagerMap.remove(key)
        bleMeshManager?.closeGatt()
    }

    /**
     * The PROXY connection is tried first. Otherwise any ready manager counts, including one
     * opened for provisioning under a device UUID.
     */
    fun isConnectedToProxy(): Boolean {
        // 1、PROXY是否连接
        val proxyBleMeshManager = bleMeshManagerMap[PROXY_KEY]
        if (proxyBleMeshManager != null && proxyBleMeshManager.isDeviceReady) {
            return true
        }
        // 2、其它网关是否连接
        val bleMeshManagers = arrayListOf<BleMeshManager>()
        bleMeshManagers.addAll(bleMeshManagerMap.values)
        // Scans a copy of the map's values; the result is only compared with null, so which ready
        // manager is found does not matter here.
        val connectedProxy = bleMeshManagers.findLast { it.isDeviceReady }
        return connectedProxy != null
    }

    /**
     * 识别设备
     *
     * @param uuid 设备uuid
     */
    fun identifyNode(uuid: String) {
        mMeshManagerApi.identifyNode(UUID.fromString(uuid))
    }

    /**
     * 开始配网
     *
     * @param uuid 设备uuid
     * @param unicastAddress 单播地址
     * @param authMethod 认证方式
     */
    fun startProvisioning(
        uuid: String,
        unicastAddress: Int,
        authMethod: AuthenticationOOBMethods,
    ) {
        mMeshManagerApi.startProvisioning(uuid, unicastAddress, authMethod)
    }

    /**
     * 生成密钥
     *
     * @param uuid 设备uuid
     *
     * @return 密钥
     */
    fun generateConfirmationKey(uuid: String): String {
        return mMeshManagerApi.generateConfirmationKey(uuid)
    }

    /**
     * The provisioning calls here pass the uuid straight to MeshManagerApi, which holds per-device
     * provisioning state between steps. This class does not enforce their order.
     */
    fun setProvisioningAuthentication(uuid: String, authentication: String) {
        mMeshManagerApi.setProvisioningAuthentication(uuid, authentication)
    }

    fun sendProvisioningConfirmation(
        uuid: String,
        provisioningConfirmationValue: String,
        provisioningRandomConfirmationValue: String,
    ) {
        mMeshManagerApi.sendProvisioningConfirmation(
            uuid,
            provisioningConfirmationValue,
            provisioningRandomConfirmationValue
        )
    }

    fun sendProvisioningData(uuid: String) {
        mMeshManagerApi.sendProvisioningData(uuid)
    }

    /**
     * A non-empty uuid removes just that device's provisioning handler; null or empty clears all
     * of them.
     */
    fun clearProvisioningCache(uuid: String?) {
        if (!uuid.isNullOrEmpty()) {
            mMeshManagerApi.removeMeshProvisioningHandler(uuid)
        } else {
            mMeshManagerApi.clearMeshProvisioningHandler()
        }
    }


    // BleMeshManagerCallbacks BEGIN
    /**
     * *********************************************************************
     * *********           BleMeshManagerCallbacks 回调方法                   *********
     */
    override fun onDataReceived(deviceMac: String, mtu: Int, pdu: ByteArray) {
        // An unknown MAC is passed on as an empty uuid rather than dropping the notification.
        val uuid = tempMacUUIDMap[deviceMac] ?: ""
        mMeshManagerApi.handleNotifications(uuid, mtu, pdu)
    }

    override fun onDataSent(deviceMac: String, mtu: Int, pdu: ByteArray) {
        MeshLogger.debug(TAG, "onDataSent()")
        // Unlike the other callbacks, the uuid is not defaulted here, so an unknown MAC passes
        // null to handleWriteCallbacks.
        val uuid = tempMacUUIDMap[deviceMac]
        mMeshManagerApi.handleWriteCallbacks(uuid, mtu, pdu)
    }

    override fun onDeviceDisconnected(deviceMac: String) {
        val uuid = tempMacUUIDMap[deviceMac] ?: ""
        MeshLogger.debug(TAG, "onDeviceDisconnected() uuid: $uuid")
        // 断开设备
        if (uuid.isNotEmpty()) {
            internalDisConnect(uuid)
        }
        connectStateCallback?.invoke(uuid, MeshState.DISCONNECTED)
    }

    override fun onDeviceReady(deviceMac: String) {
        val uuid = tempMacUUIDMap[deviceMac] ?: ""
        MeshLogger.debug(TAG, "onDeviceReady() mac: $deviceMac ,uuid: $uuid")
        connectStateCallback?.invoke(uuid, MeshState.SUCCESS)
    }

    override fun onError(deviceMac: String, message: String, errorCode: Int) {
        val uuid = tempMacUUIDMap[deviceMac] ?: ""
        MeshLogger.debug(TAG, "onError() code: $errorCode, msg: $message,  mac: $deviceMac ,uuid: $uuid")
        connectStateCallback?.invoke(uuid, MeshState.FAIL)
    }

    override fun onDeviceNotSupported(deviceMac: String) {
        val uuid = tempMacUUIDMap[deviceMac] ?: ""
        MeshLogger.debug(TAG, "onDeviceNotSupported() mac: $deviceMac ,uuid: $uuid")
        connectStateCallback?.invoke(uuid, MeshState.DEVICE_NOT_SUPPORTED)
    }

    // BleMeshManagerCallbacks END

    // MeshManagerCallbacks BEGIN
    /**
     * *********************************************************************
     * *********           MeshManagerCallbacks 回调方法                      *********
     */
    override fun onNetworkLoaded(meshNetwork: MeshNetwork) {
        MeshLogger.debug(TAG, "onNetworkLoaded()")
        mMeshNetwork = meshNetwork
        if (!meshNetwork.isProvisionerSelected) {
            val provisioners = meshNetwork.provisioners
            if (provisioners?.isNotEmpty() == true) {
                val provisioner = provisioners[0]
                provisioner.isLastSelected = true
                mMeshNetwork?.selectProvisioner(provisioner)
            }
        }
    }

    /**
     * Provisioning PDUs need the connection stored under the device's own UUID; no fallback is
     * tried. If it is missing, listeners are told PROVISIONING_FAILED instead.
     */
    override fun sendProvisioningPdu(meshNode: UnprovisionedMeshNode, pdu: ByteArray) {
        val uuid = meshNode.deviceUuid.toString().uppercase(Locale.ROOT)
        val bleMeshManager = bleMeshManagerMap[uuid]
        if (bleMeshManager == null) {
            MeshLogger.error(TAG, "sendProvisioningPdu() bleMeshManager is null,uuid: $uuid")
            val progress = ProvisionerProgress(States.PROVISIONING_FAILED)
            provisioningStateCallback?.invoke(uuid, progress)
            return
        }
        bleMeshManager.sendData(pdu)
    }

    /**
     * Lookup order: exact upper-cased key, then PROXY_KEY, then the last ready manager in map
     * iteration order. Example: for key "AB12..." with only a ready provisioning connection under
     * another UUID, the PDU goes over that connection. If nothing matches, the PDU is dropped
     * without a log entry.
     */
    override fun onMeshPduCreated(uuid: String, pdu: ByteArray) {
        // 发送到设备 其它网关分包处理
        val key = uuid.uppercase(Locale.ROOT)
        var bleMeshManager = bleMeshManagerMap[key]
        if (bleMeshManager == null) {
            bleMeshManager = bleMeshManagerMap[PROXY_KEY]
            if (bleMeshManager == null && bleMeshManagerMap.values.isNotEmpty()) {
                val bleMeshManagers = arrayListOf<BleMeshManager>()
                bleMeshManagers.addAll(bleMeshManagerMap.values)
                bleMeshManager = bleMeshManagers.findLast { it.isDeviceReady }
            }
        }
        bleMeshManager?.sendData(pdu)
    }

    /**
     * Uses the same three-step lookup as onMeshPduCreated, so the reported MTU belongs to the
     * connection that would carry the PDU. It falls back to 125 when no manager is found.
     */
    override fun getMtu(uuid: String): Int {
        val key = uuid.uppercase(Locale.ROOT)
        var bleMeshManager = bleMeshManagerMap[key]
        if (bleMeshManager == null) {
            bleMeshManager = bleMeshManagerMap[PROXY_KEY]
            if (bleMeshManager == null && bleMeshManagerMap.values.isNotEmpty()) {
                val bleMeshManagers = arrayListOf<BleMeshManager>()
                bleMeshManagers.addAll(bleMeshManagerMap.values)
                bleMeshManager = bleMeshManagers.findLast { it.isDeviceReady }
            }
        }
        return bleMeshManager?.maximumPacketSize ?: 125
    }

    /**
     * Forwarded as is; unlike setIvIndex, no comparison with the stored value is made here.
     */
    override fun ivIndexChanged(ivIndex: Int) {
        ivIndexUpdatedCallback?.invoke(ivIndex)
    }
    // MeshManagerCallbacks END

    /**
     * 设置iv index
     *
     * @param ivIndex iv index
     */
    fun setIvIndex(ivIndex: Int) {
        MeshLogger.debug(TAG, "setIvIndex() $ivIndex")
        // Only a strictly larger index is applied. Example: stored 5, setIvIndex(5) is ignored,
        // while setIvIndex(6) stores 6 with the update flag false and the current time. The call
        // does nothing before the network has loaded.
        if (mMeshNetwork != null && ivIndex > mMeshNetwork!!.ivIndex.ivIndex) {
            mMeshNetwork!!.setIvIndex(IvIndex(ivIndex, false, Calendar.getInstance()))
            MeshLogger.debug(TAG, "ivIndex applying: ${mMeshNetwork!!.ivIndex.ivIndex}")
        }
    }

    fun getIvIndex(): Int {
        // Returns -1 when no network has loaded yet, so callers can tell that case apart from a
        // real index.
        return if (mMeshNetwork == null) {
            MeshLogger.error(TAG, "getIvIndex() meshNetwork is null")
            -1
        } else {
            val currentIvIndex = mMeshNetwork!!.ivIndex.ivIndex
            MeshLogger.debug(TAG, "getIvIndex() current iv: $currentIvIndex")
            currentIvIndex
        }
    }

    // MeshProvisioningStatusCallbacks BEGIN
    /**
     * *********************************************************************
     * *********           MeshProvisioningStatusCallbacks 回调方法         *********
     */
    override fun onProvisioningStateChanged(
        meshNode: UnprovisionedMeshNode,
        state: States,
        data: ByteArray?,
    ) {
        val uuid = meshNode.deviceUuid.toString().uppercase(Locale.ROOT)
        // The state is rebuilt from its status code before being wrapped with the optional data
        // and reported under the upper-cased device UUID.
        val provisioningState = States.fromStatusCode(state.state)
        val progress = ProvisionerProgress(provisioningState, data)
        provisioningStateCallback?.invoke(uuid, progress)
    }

    override fun onProvisioningFailed(uuid: String, state: States, data: ByteArray) {
        val key = uuid.uppercase(Locale.ROOT)
        val provisioningState = States.fromStatusCode(state.state)
        val progress = ProvisionerProgress(provisioningState, data)
        provisioningStateCallback?.invoke(key, progress)
    }

    /**
     * Requires onNetworkLoaded to have set mMeshNetwork. A node not yet known is imported whole; a
     * known node keeps its object and has its UUIDs, address, device key, elements and key lists
     * overwritten.
     */
    private fun updateProvisionedNodeList(meshNode: ProvisionedMeshNode) {
        // 更新Node Keys
        val node = mMeshNetwork!!.getNode(meshNode.uuid)
        if (node == null) {
            mMeshNetwork!!.importProvisionedMeshNode(listOf(meshNode), listOf())
        } else {
            node.meshUuid = meshNode.meshUuid
            node.unicastAddress = meshNode.unicastAddress
            node.deviceKey = meshNode.deviceKey
            node.setElements(meshNode.elements)
            node.addedNetKeys = meshNode.addedNetKeys
            node.addedAppKeys = meshNode.addedAppKeys
        }
        // Update the sequence numbers
        mMeshNetwork!!.sequenceNumbers.put(meshNode.unicastAddress, meshNode.sequenceNumber)

        // 如果是不安全的配网  应标记Network Key为不安全
        if (!meshNode.isSecurelyProvisioned) {
            // Each net key added to a node that was not provisioned securely is marked insecure in
            // the network, looked up by index.
            for (key in meshNode.addedNetKeys) {
                mMeshNetwork!!.getNetKey(key.index).markAsInsecure()
            }
        }
    }

    /**
     * The node is written into the network before the handler is removed and listeners are called,
     * so a listener already finds the new node in getMeshNetwork().
     */
    override fun onProvisioningCompleted(
        meshNode: ProvisionedMeshNode,
        state: States,
        data: ByteArray,
    ) {
        // 配网完成 更新Node Keys
        updateProvisionedNodeList(meshNode)
        // 反馈回调
        val uuid = meshNode.uuid.uppercase(Locale.ROOT)
        // Remove the completed Provisioning Handler from the map
        mMeshManagerApi.removeMeshProvisioningHandler(uuid)
        val provisioningState =
            States.fromStatusCode(state.state)
        val progress = ProvisionerProgress(provisioningState, data)
        provisioningStateCallback?.invoke(uuid, progress)
    }
    // MeshProvisioningStatusCallbacks END

    // MeshStatusCallbacks BEGIN
    /**
     * *********************************************************************
     * *********           MeshStatusCallbacks 回调方法                      *********
     */
    override fun onMeshMessageReceived(src: Int, meshMessage: MeshMessage) {
        meshMessageCallback?.invoke(meshMessage)
    }
    // MeshStatusCallbacks END

    /**
     * 重置mesh网络
     */
    fun resetMeshNetwork() {
        mMeshManagerApi.resetMeshNetwork()
    }

    /**
     * The library builds the PDU and hands it back through onMeshPduCreated, which picks the
     * connection that sends it.
     */
    fun createMeshPdu(dst: Int, message: MeshMessage) {
        mMeshManagerApi.createMeshPdu(dst, message)
    }

    fun subscribeScanDataListener(scanListener: AbsScanListener) {
        this.scanDataListeners.add(scanListener)
    }

    fun unSubscribeScanDataListener(scanListener: AbsScanListener) {
        this.scanDataListeners.remove(scanListener)
    }

    fun clearScanDataListener() {
        this.scanDataListeners.clear()
    }

    /**
     * Both this and sendOtherData use the exact upper-cased key, without the proxy fallback; an
     * unknown uuid is ignored here and logged in sendOtherData.
     */
    fun setOtherService(uuid: String, iRequest: IRequest) {
        val key = uuid.uppercase(Locale.ROOT)
        val bleMeshManager = bleMeshManagerMap[key]
        bleMeshManager?.setOtherService(iRequest)
    }

    fun sendOtherData(uuid: String, data: ByteArray) {
        val key = uuid.uppercase(Locale.ROOT)
        val bleMeshManager = bleMeshManagerMap[key]
        if (bleMeshManager == null) {
            MeshLogger.error(TAG, "sendOtherData() bleMeshManager is null, uuid: $uuid")
            return
        }
        bleMeshManager.sendData(data)
    }

    /**
     * Null until onNetworkLoaded has run.
     */
    fun getMeshNetwork(): MeshNetwork? {
        return mMeshNetwork
    }

    fun setConnectionStateCallback(cb: (uuid: String, state: MeshState) -> Unit) {
        this.connectStateCallback = cb
    }

    /**
     * Unlike the other setters, this one accepts null, which stops IV index forwarding.
     */
    fun setIvIndexUpdatedCallback(callback: ((ivIndex: Int) -> Unit)?) {
        this.ivIndexUpdatedCallback = callback
    }

    fun setMeshMessageCallback(cb: (meshMessage: MeshMessage) -> Unit) {
        this.meshMessageCallback = cb
    }

    fun setProvisioningStateCallback(cb: (uuid: String, provisionerProgress: ProvisionerProgress) -> Unit) {
        this.provisioningStateCallback = cb
    }
}
