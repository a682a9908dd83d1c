/*
 * Drives one Bluetooth LE GATT connection to a mesh node and runs every GATT operation through a
 * single request queue, one at a time. connect opens the link and starts a 10 s timeout. The
 * callback then discovers services after a delay, queues notification subscriptions for the
 * data-out characteristics, and asks for the largest MTU. When the MTU answer arrives,
 * scheduleNextRequest runs the queued requests; each completion callback removes the head and
 * calls it again, and the first time the queue drains it reports onDeviceReady. After that,
 * sendData queues mesh PDUs, and incoming notifications are forwarded to BleMeshManagerCallbacks,
 * while the connected, discoverServiced and mtuChanged flags drop repeated callbacks until the
 * next internalConnect resets them.
 */
package com.belderix.sdk.mesh.mesh

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build

import com.belderix.sdk.mesh.MXMesh
import com.belderix.sdk.mesh.bean.MeshState
import com.belderix.sdk.mesh.mesh.data.IRequest
import com.belderix.sdk.mesh.mesh.data.IndicateRequest
import com.belderix.sdk.mesh.mesh.data.NotifyRequest
import com.belderix.sdk.mesh.mesh.data.WriteMeshRequest
import com.belderix.sdk.mesh.mesh.data.WriteRequest
import com.belderix.sdk.mesh.util.BleManagerUtils

import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

import kotlin.math.min

import no.nordicsemi.android.mesh.logger.MeshLogger

/**
 * mContext is only used for connectGatt; every connection event, error and data transfer is
 * reported through bleMeshManagerCallbacks, keyed by deviceMac.
 */
class BleMeshManager(private val mContext:Context,private val bleMeshManagerCallbacks: BleMeshManagerCallbacks) {

    companion object{
        private const val TAG = "BleMeshManager"

        /**
         * Locates the optional service whose DATA_IN receives PDUs starting with 0x03 and whose
         * DATA_OUT is subscribed before the proxy one.
         */
        val MESH_PROVISIONING_UUID = UUID.fromString("00001827-0000-1000-8000-00805F9B34FB")

        private val MESH_PROVISIONING_DATA_IN = UUID.fromString("00002ADB-0000-1000-8000-00805F9B34FB")
        private val MESH_PROVISIONING_DATA_OUT = UUID.fromString("00002ADC-0000-1000-8000-00805F9B34FB")

        /**
         * The proxy service is mandatory: without it, or without its DATA_IN
         * write-without-response and DATA_OUT notify characteristics, the connection fails with
         * "Device is not supported".
         */
        val MESH_PROXY_UUID = UUID.fromString("00001828-0000-1000-8000-00805F9B34FB")
        private val MESH_PROXY_DATA_IN = UUID.fromString("00002ADD-0000-1000-8000-00805F9B34FB")
        private val MESH_PROXY_DATA_OUT = UUID.fromString("00002ADE-0000-1000-8000-00805F9B34FB")

        //对应 00002902-0000-1000-8000-00805f9b34fb
        private val CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * currentMtu returns to this value after every close or disconnect, so
         * maximumPacketSize gives 125 until a new MTU is negotiated.
         */
        const val MTU_SIZE_DEFAULT = 128
        /**
         * Requested in onServicesDiscovered and also used as an upper clamp on the reported MTU,
         * so packets never exceed 514 bytes.
         */
        private const val MTU_SIZE_MAX = 517
    }

    /**
     * Set on the first successful STATE_CONNECTED. It decides whether a later failure is reported
     * as a disconnect or triggers an internal reconnect, and the connect timeout only fires while
     * it is false.
     */
    private var connected = false
    /**
     * Once true, internalConnect returns at once and a pending timeout stays silent; set by the
     * timeout itself, disconnect and closeGatt, and cleared only by connect.
     */
    private var handlerStopConnect = false
    /**
     * Counts connect calls, so the timeout of an earlier call leaves a later attempt alone.
     */
    private var connectAttempt = 0

    /**
     * True while a GATT operation is outstanding; scheduleNextRequest does nothing while it is set
     * and the completion callback clears it, which keeps at most one request in flight.
     */
    private var isWriting = false
    /**
     * The head stays queued while its operation runs and is removed only in the completion
     * callback, so peek in onCharacteristicWrite sees the request that just finished.
     */
    private val requestQueue: ConcurrentLinkedQueue<IRequest> by lazy { ConcurrentLinkedQueue<IRequest>() }

    private var mBluetoothDevice:BluetoothDevice? = null
    /**
     * Empty string when the device has no address; connect must run before any callback or error
     * path reads it.
     */
    private lateinit var deviceMac:String
    private var mBluetoothGatt: BluetoothGatt? = null

    /**
     * 写数据
     */
    private var mMeshProvisioningDataInCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Proxy write characteristic, used for every PDU whose first byte is not 0x03; it must be
     * present for the device to count as supported.
     */
    private var mMeshProxyDataInCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Guards against a second onServicesDiscovered, which would queue the subscriptions again and
     * request the MTU again.
     */
    private var discoverServiced = false;

    /**
     * Ensures the subscription queue is started from onMtuChanged only once per connection.
     */
    private var mtuChanged = false;
    /**
     * Negotiated MTU; maximumPacketSize subtracts 3 from it and onDataReceived receives it
     * unchanged.
     */
    private var currentMtu = MTU_SIZE_DEFAULT

    //连接蓝牙，调用onDeviceReady
    private var mIsDeviceReady = false

    /**
     * These callbacks come from the Bluetooth stack, while the postDelayed runnables and the
     * public methods read and write the same fields.
     */
    private val gattCallback = object : BluetoothGattCallback() {


        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (connected) {
                    MeshLogger.warn(TAG,"dump duplicate state connected")
                    return
                }
                connected = true
                MeshLogger.debug(TAG,"Connected to ${gatt.device.address}")
                // Example: a bonded device waits 1600 ms before discovery, an unbonded one 300 ms.
                val wait = if (gatt.device.bondState == BluetoothDevice.BOND_BONDED) 1600L else 300L
                MeshLogger.debug(TAG,"wait($wait)")
                // 等待一定时间再去发现服务
                postDelayed(Runnable {
                    // If bonding is still in progress when the delay ends, discovery is not
                    // started here. The 10 s timeout does not step in either, because connected is
                    // already true.
                    if (gatt.device.bondState != BluetoothDevice.BOND_BONDING){
                        MeshLogger.debug(TAG,"gatt.discoverServices()")
                        gatt.discoverServices()
                    }
                },wait)
            } else {
                MeshLogger.warn(TAG,
                    "gatt state: ${BleManagerUtils.parseConnectionError(status)} ,newState: ${BleManagerUtils.parseNewState(newState)}"
                )
                // A drop after a connection was established closes the GATT and reports a
                // disconnect. This is also the path taken after disconnect(), which leaves
                // connected true.
                if (connected) {
                    innerCloseGatt()
                    bleMeshManagerCallbacks.onDeviceDisconnected(deviceMac)
                }else if (handlerStopConnect){
                    // disconnect() stopped the attempt before it connected: the client is closed.
                    innerCloseGatt()
                }else{
                    //此时还没有调用onDeviceReady()
                    MeshLogger.warn(TAG,"internal reconnect")
                    // A failure before any connection retries with a fresh connectGatt. Retries
                    // repeat on each failure until the timeout, disconnect or closeGatt sets
                    // handlerStopConnect.
                    internalConnect(mBluetoothDevice!!)
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (discoverServiced) {
                    MeshLogger.warn(TAG,"dump duplicate discover service")
                    return
                }
                discoverServiced = true

                // The MTU request is the next step; its callback, not this one, starts the
                // subscription queue.
                if (isRequiredServiceSupported(gatt)) {
                    MeshLogger.debug(TAG,"Primary service found")
                    gatt.requestMtu(MTU_SIZE_MAX)
                } else {
                    // postConnectError closes the GATT, which also discards the subscriptions
                    // isRequiredServiceSupported may already have queued.
                    postConnectError("Device is not supported",status)
                }
            } else {
                postConnectError("discovery service error",status)
            }
        }

        private fun hasWriteNoResponseProperty(characteristic: BluetoothGattCharacteristic)
                = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0

        private fun hasNotifyProperty(characteristic: BluetoothGattCharacteristic)
                = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0

        // Caches the DATA_IN characteristics and queues subscription requests as a side effect.
        // Provisioning is optional, and when present its DATA_OUT subscription is queued ahead of
        // the proxy one. Only the proxy characteristics decide the result.
        private fun isRequiredServiceSupported(gatt: BluetoothGatt):Boolean{
            var meshProxyService = gatt.getService(MESH_PROXY_UUID)
            if (meshProxyService != null){
                mMeshProxyDataInCharacteristic = meshProxyService.getCharacteristic(MESH_PROXY_DATA_IN)
                val mMeshProxyDataOutCharacteristic = meshProxyService.getCharacteristic(MESH_PROXY_DATA_OUT)

                var meshProvisioningService = gatt.getService(MESH_PROVISIONING_UUID)
                if (meshProvisioningService != null){
                    mMeshProvisioningDataInCharacteristic = meshProvisioningService.getCharacteristic(MESH_PROVISIONING_DATA_IN)

                    requestQueue.add(NotifyRequest(true,MESH_PROVISIONING_UUID,MESH_PROVISIONING_DATA_OUT))
                }

                requestQueue.add(NotifyRequest(true,MESH_PROXY_UUID,MESH_PROXY_DATA_OUT))

                // DATA_OUT must support notify and DATA_IN must support write without response;
                // the provisioning characteristics are not checked.
                return mMeshProxyDataInCharacteristic != null && mMeshProxyDataOutCharacteristic != null
                        && hasNotifyProperty(mMeshProxyDataOutCharacteristic)
                        && hasWriteNoResponseProperty(mMeshProxyDataInCharacteristic!!)
            }
            return false
        }

        // Completes the head write. A WriteMeshRequest is reported with the current packet size,
        // then the head is removed and the next request is started; a failed write is removed too,
        // so it does not stall the queue.
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                MeshLogger.info(TAG,"Data written to ${characteristic.uuid}")
                val request = requestQueue.peek()
                if (request is WriteMeshRequest){
                    bleMeshManagerCallbacks.onDataSent(deviceMac,maximumPacketSize,request.data)
                }
                requestQueue.remove()
                isWriting = false
                scheduleNextRequest()
            } else {
                MeshLogger.error(TAG,"Data write error $status")
                nextRequest()
            }
        }

        // Older callback form that reads the value from the characteristic; it forwards to the
        // three-argument version so both platform paths share one routing.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            val data = characteristic.value

            onCharacteristicChanged(gatt, characteristic, data)
        }

        // Routes by characteristic. Mesh DATA_OUT traffic goes to the callbacks with currentMtu,
        // not the packet size. Any other characteristic goes to MXMesh.otherMsgCallback as (uuid
        // string, bytes) and is dropped when that is null.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, data: ByteArray) {
            when (characteristic.uuid){
                MESH_PROVISIONING_DATA_OUT,MESH_PROXY_DATA_OUT ->{
                    bleMeshManagerCallbacks.onDataReceived(deviceMac,currentMtu,data)
                }
                else ->{
                    MXMesh.otherMsgCallback?.invoke(Pair(characteristic.uuid.toString(),data))
                }
            }
        }

        // Completes a NotifyRequest or IndicateRequest. The head is removed whether or not the
        // write succeeded, so one failed subscription does not stall the queue.
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                MeshLogger.debug(TAG,"Data written to descr. ${descriptor.uuid} value(${descriptor.value})")

                //Log which flags have been enabled/disabled.
                if (descriptor.uuid == CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID) {
                    val value = descriptor.value
                    // Only the two-byte CCCD form with a zero second byte is decoded: 01 00 means
                    // notifications, 02 00 indications, 00 00 both off.
                    if (value != null && value.size == 2 && value[1] == 0x00.toByte()) {
                        when (value[0]) {
                            0x00.toByte() -> {
                                MeshLogger.debug(TAG,"Notifications and indications disabled")
                            }
                            0x01.toByte() -> {
                                MeshLogger.debug(TAG,"Notifications enabled")
                            }
                            0x02.toByte() -> {
                                MeshLogger.debug(TAG,"Indications enabled")
                            }
                        }
                    }
                }
            } else {
                MeshLogger.error(TAG,"onDescriptorWrite() error $status")
            }

            requestQueue.remove()
            isWriting = false
            scheduleNextRequest()
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS){

                if (mtuChanged) {
                    MeshLogger.warn(TAG,"dump duplicate discover service")
                    return
                }
                mtuChanged = true

                // Example: a peer answering 247 gives currentMtu 247 and packets of 244 bytes; the
                // min keeps any larger answer at 517.
                currentMtu = min(MTU_SIZE_MAX,mtu)
                MeshLogger.info(TAG,"mtu applying: $currentMtu")
                // Starts the queued subscriptions; if the queue is empty, the device is reported
                // ready right away.
                scheduleNextRequest()
            }else{
                // A failed MTU exchange aborts the whole connection instead of continuing with the
                // default.
                postConnectError("mtu request error",status)
            }
        }
    }

    /**
     * Entry point for a new connection; it arms the timeout before the first connectGatt so
     * internal retries share one 10 s budget.
     */
    fun connect(device: BluetoothDevice){
        handlerStopConnect = false
        mBluetoothDevice = device
        deviceMac = mBluetoothDevice?.address ?: ""
        val attempt = ++connectAttempt

        // One-shot timeout that reports an error only if no STATE_CONNECTED arrived, nothing
        // stopped the attempt and no later connect started another; setting handlerStopConnect
        // first also stops further internal reconnects.
        postDelayed(Runnable {
            if (attempt == connectAttempt && !connected && !handlerStopConnect){
                handlerStopConnect = true
                postConnectError("connect timeout",MeshState.TIME_OUT.code)
            }
        },10000)

        internalConnect(device)
    }

    /**
     * Closes before reporting, so the manager is already reset (empty queue, default MTU, no GATT)
     * when onError runs.
     */
    private fun postConnectError(msg:String,code:Int){
        innerCloseGatt()
        bleMeshManagerCallbacks.onError(deviceMac,msg,code)
    }

    private fun internalConnect(device: BluetoothDevice) {

        if (handlerStopConnect) return

        // Clears every per-connection flag so the duplicate guards and the one-time ready report
        // work again for the new link.
        connected = false
        discoverServiced = false
        mtuChanged = false

        isWriting = false
        mIsDeviceReady = false
        requestQueue.clear()

        // A previous GATT is closed and given 200 ms before the new connectGatt; any exception
        // from close or sleep is swallowed by runCatching.
        if (mBluetoothGatt != null) {
            MeshLogger.debug(TAG,"gatt.close()")
            kotlin.runCatching {
                mBluetoothGatt?.close()
                mBluetoothGatt = null

                MeshLogger.debug(TAG,"wait(200)")
                Thread.sleep(200)
            }
        }
        MeshLogger.debug(TAG,"Connecting...")
        MeshLogger.debug(TAG,"connectGatt(autoConnect = false, TRANSPORT_LE)")
        // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces LE on
        // dual-mode devices.
        mBluetoothGatt = device.connectGatt(mContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * Runs r on a new Timer's background thread after delayMillis, never on the caller's thread; a
     * null r does nothing.
     */
    private fun postDelayed(r:Runnable?,delayMillis:Long){
        Timer().schedule(object : TimerTask() {
            override fun run() {
                r?.run()
            }
        },delayMillis)
    }

    /**
     * Subscribes in two steps: setCharacteristicNotification for local delivery, then a CCCD write
     * whose onDescriptorWrite completes the request. On a missing service, characteristic or CCCD,
     * it logs, drops the request and goes on with the next one.
     */
    private fun internalEnableService(gatt: BluetoothGatt, service: UUID, property: UUID, requiredProperty: Int) {
        val notifyService = gatt.getService(service)
        if (notifyService == null){
            MeshLogger.error(TAG,"Enable ${getServiceTypeString(requiredProperty)}, service($service) is null")
            nextRequest()
            return
        }
        val notifyCharacteristic = notifyService.getCharacteristic(property)
        if (notifyCharacteristic == null) {
            MeshLogger.error(TAG,"Enable ${getServiceTypeString(requiredProperty)}($property) is null")
            nextRequest()
            return
        }

        val cccd = getCccd(notifyCharacteristic, requiredProperty)
        if (cccd == null){
            MeshLogger.error(TAG,"Enable ${getServiceTypeString(requiredProperty)}, cccd is null")
            nextRequest()
            return
        }

        // Enable notifications for this characteristic locally
        gatt.setCharacteristicNotification(notifyCharacteristic, true)

        // Enable notifications on the remote device
        MeshLogger.info(TAG,"Enabling ${getServiceTypeString(requiredProperty)} for $property")
        // PROPERTY_INDICATE writes the indication value; any other property writes the
        // notification value.
        val valueEnabled = if (requiredProperty == BluetoothGattCharacteristic.PROPERTY_INDICATE)
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        else
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE

        // On API 33 and later the value is passed with the write; older releases set it on the
        // descriptor first and then write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            gatt.writeDescriptor(cccd, valueEnabled)
        }else{
            @Suppress("DEPRECATION")
            cccd.value = valueEnabled
            @Suppress("DEPRECATION")
            gatt.writeDescriptor(cccd)
        }
    }

    /**
     * Mirror of internalEnableService that always writes DISABLE_NOTIFICATION_VALUE, which turns
     * off indications as well. A SecurityException from the stack is logged and drops the request.
     */
    private fun internalDisableService(gatt: BluetoothGatt, service: UUID, property: UUID, requiredProperty: Int){
        val notifyService = gatt.getService(service)
        if (notifyService == null){
            MeshLogger.error(TAG,"Disable ${getServiceTypeString(requiredProperty)}, service($service) is null")
            nextRequest()
            return
        }
        val notifyCharacteristic = notifyService.getCharacteristic(property)
        if (notifyCharacteristic == null) {
            MeshLogger.error(TAG,"Disable ${getServiceTypeString(requiredProperty)}($property) is null")
            nextRequest()
            return
        }

        val cccd = getCccd(notifyCharacteristic, requiredProperty)
        if (cccd == null){
            MeshLogger.error(TAG,"Disable ${getServiceTypeString(requiredProperty)}, cccd is null")
            nextRequest()
            return
        }

        try {
            // Disable notifications for this characteristic locally
            gatt.setCharacteristicNotification(notifyCharacteristic, false)

            // Disable notifications on the remote device
            MeshLogger.info(TAG,"Disabling ${getServiceTypeString(requiredProperty)} for $property")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                gatt.writeDescriptor(cccd, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
            }else{
                @Suppress("DEPRECATION")
                cccd.value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION")
                gatt.writeDescriptor(cccd)
            }
        }catch (se:SecurityException){
            MeshLogger.error(TAG,"Disable ${getServiceTypeString(requiredProperty)} error, ${se.message}")
            nextRequest()
        }
    }

    /**
     * Returns the CCCD only when the characteristic has the requested property bit. For example, a
     * notify-only characteristic asked for PROPERTY_INDICATE yields null.
     */
    private fun getCccd(characteristic: BluetoothGattCharacteristic?,requiredProperty: Int):BluetoothGattDescriptor?{
        if (characteristic == null) return null
        return if (characteristic.properties and requiredProperty != 0)
            characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID)
        else
            null
    }

    /**
     * Single dispatcher for the queue. It peeks without removing, sets isWriting and starts one
     * GATT operation, and the matching callback removes the head and calls back here. An empty
     * queue reports onDeviceReady once per connection, and with no GATT it does nothing. It runs
     * on one thread at a time, so app calls and GATT callbacks never start two operations.
     */
    @Synchronized
    private fun scheduleNextRequest(){
        if (isWriting) return
        val gatt = mBluetoothGatt?:return

        val request = requestQueue.peek()
        if (request == null){
            if (!mIsDeviceReady){
                mIsDeviceReady = true
                bleMeshManagerCallbacks.onDeviceReady(deviceMac)
            }
            return
        }
        isWriting = true
        when(request){
            is NotifyRequest ->{
                if (request.isEnable){
                    internalEnableService(gatt,request.serviceUUID,request.notifyUUID,BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                }else{
                    internalDisableService(gatt,request.serviceUUID,request.notifyUUID,BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                }
            }
            is IndicateRequest ->{
                if (request.isEnable){
                    internalEnableService(gatt,request.serviceUUID,request.indicateUUID,BluetoothGattCharacteristic.PROPERTY_INDICATE)
                }else{
                    internalDisableService(gatt,request.serviceUUID,request.indicateUUID,BluetoothGattCharacteristic.PROPERTY_INDICATE)
                }
            }
            is WriteMeshRequest ->{
                val data = request.data
                var writeCharacteristic:BluetoothGattCharacteristic? = null
                // A first byte of 0x03 selects the provisioning characteristic; every other PDU
                // goes to the proxy one.
                if (data[0].toInt() == 0x03) {//MESH_PROVISIONING
                    writeCharacteristic = mMeshProvisioningDataInCharacteristic
                }else {
                    // Any non-provisioning write drops the provisioning characteristic. Later 0x03
                    // PDUs on this connection then find no characteristic and are logged and
                    // dropped.
                    mMeshProvisioningDataInCharacteristic = null
                    writeCharacteristic = mMeshProxyDataInCharacteristic
                }

                if (writeCharacteristic == null){
                    MeshLogger.error(TAG, "writeCharacteristic is null")
                    nextRequest()
                    return
                }

                writing(gatt,writeCharacteristic,data)
            }
            is WriteRequest ->{
                val writeService = gatt.getService(request.serviceUUID)
                val writeCharacteristic = writeService?.getCharacteristic(request.writeUUID)

                if (writeCharacteristic == null){
                    MeshLogger.error(TAG, "writeCharacteristic is null")
                    nextRequest()
                    return
                }
                writing(gatt,writeCharacteristic,request.data)
            }
            else ->{
                isWriting = false
                scheduleNextRequest()
            }
        }
    }

    /**
     * Removes the head request, which failed or could not be started, and starts the next one.
     */
    private fun nextRequest(){
        requestQueue.poll()
        isWriting = false
        scheduleNextRequest()
    }

    /**
     * Writes without response on API 33 and later; older releases write with whatever write type
     * the characteristic carries.
     */
    private fun writing(gatt: BluetoothGatt,characteristic: BluetoothGattCharacteristic,data:ByteArray){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            gatt.writeCharacteristic(characteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
        }else{
            @Suppress("DEPRECATION")
            characteristic.value = data
            @Suppress("DEPRECATION")
            gatt.writeCharacteristic(characteristic)
        }
    }

    /**
     * Queues extra requests for other services behind any pending ones. Notifications they enable
     * arrive through MXMesh.otherMsgCallback.
     */
    fun setOtherService(request: IRequest){
        requestQueue.add(request)
        scheduleNextRequest()
    }

    /**
     * Nothing is split here: the whole payload becomes one characteristic write, and before
     * onDeviceReady it is dropped with a log entry.
     */
    fun sendData(payload:ByteArray){
        if (!mIsDeviceReady) {
            MeshLogger.error(TAG, "sendData() device not ready")
            return
        }
        requestQueue.add(WriteMeshRequest(payload))
        scheduleNextRequest()
    }

    /**
     * Stops timeouts and reconnects, empties the queue and asks the stack to drop the link while
     * keeping the GATT object. Because connected stays true, the resulting state change closes it
     * and reports onDeviceDisconnected.
     */
    fun disconnect(){
        mIsDeviceReady = false
        handlerStopConnect = true
        currentMtu = MTU_SIZE_DEFAULT
        mBluetoothGatt?.disconnect()

        requestQueue.clear()
        mMeshProvisioningDataInCharacteristic = null
        mMeshProxyDataInCharacteristic = null
    }

    /**
     * Immediate teardown with no wait for a disconnect callback; handlerStopConnect also silences
     * a pending timeout and stops internal reconnects.
     */
    fun closeGatt(){
        handlerStopConnect = true
        innerCloseGatt()
    }

    /**
     * Shared reset for errors, link drops and closeGatt. It leaves connected and the duplicate
     * guards untouched; the next internalConnect resets those.
     */
    private fun innerCloseGatt(){
        mIsDeviceReady = false
        currentMtu = MTU_SIZE_DEFAULT
        mBluetoothGatt?.close()

        requestQueue.clear()
        mMeshProvisioningDataInCharacteristic = null
        mMeshProxyDataInCharacteristic = null
        mBluetoothGatt = null
    }

    private fun getServiceTypeString(requiredProperty:Int):String{
        return if (requiredProperty == BluetoothGattCharacteristic.PROPERTY_INDICATE) "indicate" else
            "notify"
    }

    /**
     * 返回最大数据包长度 (MTU - 3)
     */
    val maximumPacketSize:Int get() = (currentMtu - 3)

    /**
     * True from the first empty-queue dispatch after connecting until disconnect, close or an
     * error.
     */
    val isDeviceReady get() = mIsDeviceReady
}
