/*
 * Bridges a Flutter app to the MXMesh Bluetooth mesh library. Calls on the "perfect_mesh_sdk"
 * method channel are dispatched by name in onMethodCall, forwarded to MXMesh, and usually answered
 * at once with a status string or map. Results that MXMesh delivers later through callbacks are
 * posted to the main looper and pushed to Dart over four event channels: received messages,
 * connection state, sequence number updates and proxy filter outcome. Each of those sinks exists
 * only while Dart listens. A typical order is initMesh, then importMesh, then connectState to
 * subscribe the proxy scan listener and register the state callback, then startScan; device
 * commands are addressed by MAC strings that MeshSDK maps to and from UUIDs.
 */
package com.zallera.sdk

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.ActivityCompat

import com.belderix.sdk.mesh.MXMesh
import com.belderix.sdk.mesh.bean.ExtendedBluetoothDevice
import com.belderix.sdk.mesh.bean.MeshState
import com.belderix.sdk.mesh.callback.scan.ScanProvisioningListener
import com.belderix.sdk.mesh.callback.scan.ScanProxyListener
import com.zallera.sdk.consts.BlueMeshConstants

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.util.HashMap
import java.util.Timer

import no.nordicsemi.android.mesh.utils.MeshParserUtils

class PerfectMeshSdkPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    private lateinit var application: Application
    private lateinit var eventChannel: EventChannel
    /**
     * Null whenever Dart has no listener on the receiveMessage stream; every send uses ?. so
     * messages arriving at such a time are dropped.
     */
    private var eventSink: EventSink? = null
    private lateinit var eventConnect: EventChannel
    private var eventSinkConnect: EventSink? = null

    private lateinit var eventSequenceNumber: EventChannel
    private var eventSinkSequence: EventSink? = null

    private lateinit var eventAddFilter: EventChannel
    private var eventSinkAddFilter: EventSink? = null

    /**
     * Filled only by scanProvisioningListener and keyed by device UUID; the first device stored
     * for a UUID is kept and later results for the same UUID are ignored.
     */
    var mExtendedBluetoothDeviceMap: HashMap<String, ExtendedBluetoothDevice> = HashMap()
    private var isProxyConnected: Boolean = false
    private var lastConnectedUUID: String? = null

    /**
     * Set while a host Activity is attached and null between a config-change detach and reattach;
     * startScan dereferences it with !! when it must request permissions, so with no Activity that
     * call throws.
     */
    private var activity: Activity? = null
    /**
     * Cancelled and purged in onDetachedFromEngine; a cancelled java.util.Timer cannot schedule
     * tasks again.
     */
    val timer = Timer()

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        Log.d("MeshPlugin","\uD83C\uDFC3\u2642\uFE0F Activity attached: ${binding.activity}")
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }
    val message = "这是定时发送的字符串" // 你可以修改这个字符串
    val interval = 2000L // 2秒，单位是毫秒
    /**
     * MXMesh callbacks may run off the main thread, while Flutter channel replies and event sinks
     * must be used on the platform thread, so every callback below goes through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.d("MeshPlugin","✅ Plugin attached to engine")
        // The cast assumes the application context is an Application; otherwise it throws
        // ClassCastException here.
        application = binding.applicationContext as Application
        channel = MethodChannel(binding.binaryMessenger, "perfect_mesh_sdk")
        channel.setMethodCallHandler(this)

        eventChannel = EventChannel(binding.binaryMessenger, "perfect_mesh_sdk/receiveMessage")
        // All four stream handlers follow the same rule: onListen stores the sink and onCancel
        // clears it, so callbacks reach Dart only while a subscription is active.
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink?) {
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })

        eventConnect = EventChannel(binding.binaryMessenger, "perfect_mesh_sdk/connectStatus")
        eventConnect.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink?) {
                eventSinkConnect = events
            }

            override fun onCancel(arguments: Any?) {
                eventSinkConnect = null
            }
        })
        eventSequenceNumber = EventChannel(binding.binaryMessenger, "perfect_mesh_sdk/sequenceNumber")
        eventSequenceNumber.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink?) {
                eventSinkSequence = events
            }

            override fun onCancel(arguments: Any?) {
                eventSinkSequence = null
            }
        })

        eventAddFilter = EventChannel(binding.binaryMessenger, "perfect_mesh_sdk/addProxyFilter")
        eventAddFilter.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink?) {
                eventSinkAddFilter = events
            }

            override fun onCancel(arguments: Any?) {
                eventSinkAddFilter = null
            }
        })
    }

    /**
     * Handlers are cleared first so no new calls arrive, then scanProxyListener is unsubscribed
     * and the proxy disconnected; sinks are nulled last, so lambdas still queued on mainHandler
     * read null sinks and send nothing.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.d("MeshPlugin","❌ Plugin detached from engine")
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        eventConnect.setStreamHandler(null)
        eventSequenceNumber.setStreamHandler(null)
        eventAddFilter.setStreamHandler(null)
        MXMesh.unSubscribeScanDataListener(scanProxyListener)
        MXMesh.disConnect()
        timer.cancel()
        timer.purge()
        eventSink = null
        eventSinkConnect = null
        eventSinkSequence = null
        eventSinkAddFilter = null
    }

    private val scanProvisioningListener: ScanProvisioningListener =
        object : ScanProvisioningListener() {
            // Scanning is stopped on the first provisioning result; a device whose uuid is null is
            // not stored.
            override fun onResult(extendedBluetoothDevice: ExtendedBluetoothDevice) {
                MXMesh.stopScan()
                Log.d("scanListener","scanProvisioningListener: "+extendedBluetoothDevice.getAddress())
                val uuid: String? = extendedBluetoothDevice.uuid
                uuid?.let {
                    if (!mExtendedBluetoothDeviceMap.containsKey(it)) {
                        mExtendedBluetoothDeviceMap[it] = extendedBluetoothDevice
                    }
                }
            }
        }

    private val scanProxyListener: ScanProxyListener = object : ScanProxyListener() {
        // Subscribed by connectState; the first proxy result stops the scan and connects straight
        // to that device, and the outcome arrives through the connect state callback rather than
        // here.
        override fun onResult(extendedBluetoothDevice: ExtendedBluetoothDevice) {
            // 当扫描到代理节点逻辑
            Log.d("MeshPlugin", "scanProxyListener->$extendedBluetoothDevice")
            MXMesh.stopScan()
            MXMesh.connectProxy(extendedBluetoothDevice.device)
        }
    }

    /**
     * True only when both BLUETOOTH_SCAN and BLUETOOTH_CONNECT are granted; these permissions
     * exist from Android 12 (S), so startScan calls this only on S and later.
     */
    private fun checkPermissions(): Boolean {
        if (ActivityCompat.checkSelfPermission(
                this.application,
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                this.application,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return true
        } else {
            return false
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        Log.d("MeshPlugin","📞 Received method call: ${call.method}")
        when (call.method) {
            "initMesh" -> {
                // A missing or non-map argument leads to a null company ID, and initialization
                // still reports success.
                val arguments = call.arguments as? Map<String, Any>
                val hex = arguments?.get("companyIdentifierHex") as? String
                // Parsed as hex, so "0922" gives 0x0922, while a string that is not hex (or has a
                // 0x prefix) gives null, and that null is passed to initMesh.
                val companyId = hex?.toIntOrNull(16)

                MXMesh.initMesh(this.application, true, companyId, 200)
                result.success("Mesh SDK initialized successfully.")
            }

            "importMesh" -> {
                val arguments = call.arguments as? Map<String, Any>
                // JSON字符串
                val optionString = arguments?.get("jsonMesh") as? String ?: ""
                val netKey = arguments?.get("netKey") as? String ?: ""
                val appKey = arguments?.get("appKey") as? String
                // Flutter's standard codec delivers integers that fit in 32 bits as Int and larger
                // ones as Long, so a Long value fails the as? Int cast and takes its default
                // (sequence 0, unicast address 3, IV index 0).
                val currentSeq = arguments?.get("sequenceNumber") as? Int ?: 0
                val unicastAddress = arguments?.get("unicastAddress") as? Int ?: 3
                val ivIndex = (arguments?.get("ivIndex") as? Int) ?: 0
                // Key, sequence, IV index and provisioner address are applied inside the import
                // callback; the sequence is set 50 above the value Dart sent, so 1000 becomes
                // 1050.
                MXMesh.importMeshNetwork(optionString) {
                    Log.i("MeshPlugin", "importMeshNetwork()")
                    MXMesh.setCurrentNetworkKey(netKey)
                    MXMesh.setMeshMessageSequence(currentSeq + 50)
                    MXMesh.setIvIndex(ivIndex)
                    MXMesh.setProvisionerUnicastAddress(unicastAddress)
                }
                // Set outside the callback, so it does not wait for the import callback; the
                // logged sequence is read at this moment and may not yet include the +50.
                BlueMeshConstants.currentNetworkKey = netKey
                Log.d("MeshPlugin","importMesh currentSeq->"+MXMesh.getMeshMessageSequence())
                result.success("Mesh SDK initialized successfully.")
            }
            "connectState" -> {
                // Subscribing here is what lets a later startScan connect to the first proxy
                // found; states go to the connectStatus stream, SUCCESS as "success" and every
                // other state as its toString text.
                MXMesh.subscribeScanDataListener(scanProxyListener)
                MXMesh.setMeshConnectStateCallback { meshState: MeshState ->
                    val msg = meshState.toString()
                    Log.d("MeshPlugin", "onConnectState->$msg")
                    if (meshState == MeshState.SUCCESS) {
                        mainHandler.post { eventSinkConnect?.success("success") }
                    }else{
                        mainHandler.post { eventSinkConnect?.success(msg) }
                    }
                }
                result.success("Mesh SDK connectState successfully.")
            }
            "startScan" -> {
                // Checks run in order: Bluetooth enabled, Bluetooth runtime permissions on S and
                // later, then location; the first failing check replies with an error and returns,
                // so Dart must call startScan again after the user acts.
                val systemService = this.application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

                if (!systemService.adapter.isEnabled) {
                    result.error("BLUETOOTH_DISABLED","请打开蓝牙",null)
                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    var isPermissionMissing = false
                    val permissions  =  arrayOf(Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT)

                    if (!checkPermissions()){
                        isPermissionMissing =true
                    }
                    if(isPermissionMissing){
                        // The permission request is not awaited; the call is answered with
                        // BLUETOOTH_PERMISSION_REQUEST right after asking.
                        this.activity!!.requestPermissions(permissions, BlueMeshConstants.PERMISSION_REQUEST_CODE)
                        result.error("BLUETOOTH_PERMISSION_REQUEST","未授权蓝牙扫描权限",null)
                        return;
                    }
                }

                // Location is checked on every Android version; the first missing permission
                // triggers a request for both fine and coarse location together.
                val permissions  =  arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION)
                for(it in permissions){
                    if (ActivityCompat.checkSelfPermission(application, it) !=
                        PackageManager.PERMISSION_GRANTED) {
                        Log.d("MeshPlugin", "📞 activity to string: $activity")

                        this.activity!!.requestPermissions(permissions, BlueMeshConstants.PERMISSION_REQUEST_CODE)
                        result.error("LOCATION_PERMISSION_REQUEST","需要请求位置权限",null)
                        return;
                    }
                }

                MXMesh.startScan()
                result.success("Scan started successfully.")
            }
            "sendCommand" -> {
                // uuid and command must be present as strings or the casts throw; the uuid value
                // is treated as a MAC and converted with MeshSDK.getUUIDByMac, and a null result
                // becomes UUID_ERROR.
                val arguments:Map<String,Any> = call.arguments as Map<String, Any>
                val mac = arguments["uuid"] as String
                val command = arguments["command"] as String
                var uuidRet = MeshSDK.getUUIDByMac(mac)
                if(uuidRet == null){
                    result.error("UUID_ERROR","无效的MAC："+mac,null)
                }else{
                    Log.e("sendCommand",uuidRet+","+mac)
                    // Success here means only that the message was handed to MXMesh; no device
                    // reply is awaited, unlike sendCommandWithCallback.
                    MXMesh.sendDeviceMessage(uuidRet,0,"11",command,null,true,true,1500)
                    result.success(mapOf("code" to "ok", "message" to "指令下发成功"))
                }
            }
            "getStatus" -> {
                // Same flow as sendCommand, differing only in passing "10" to sendDeviceMessage
                // instead of "11".
                val arguments:Map<String,Any> = call.arguments as Map<String, Any>
                val mac = arguments["uuid"] as String
                val command = arguments["command"] as String
                var uuidRet = MeshSDK.getUUIDByMac(mac)
                if(uuidRet == null){
                    result.error("UUID_ERROR","无效的MAC："+mac,null)
                }else{
                    Log.e("sendCommand","getStatus "+uuidRet+"  "+command+","+mac)
                    MXMesh.sendDeviceMessage(uuidRet,0,"10",command,null,true,true,1500)
                    result.success(mapOf("code" to "ok", "message" to "指令下发成功"))
                }
            }
            "addProxyFilter" -> {
                // The two addresses are fixed, not taken from the call; the filter outcome goes to
                // the addProxyFilter stream as "success" or "fail", while the method itself
                // returns at once.
                val addressList = intArrayOf(53248, 53251)
                MXMesh.addProxyFilter(addressList) { meshState: MeshState, _ ->
                    if (meshState == MeshState.SUCCESS) {
                        Log.e("MeshPlugin", "subscribeGroups success")
                        mainHandler.post { eventSinkAddFilter?.success("success") }
                    } else {
                        Log.e("MeshPlugin", "subscribeGroups fail")
                        mainHandler.post { eventSinkAddFilter?.success("fail") }
                    }
                }
                result.success("addProxyFilter successfully.")
            }
            "getAddressStatus" -> {
                val arguments:Map<String,Any> = call.arguments as Map<String, Any>
                val groupAddressHex = arguments["uuid"] as String
                val command = arguments["command"] as String
                val nk = arguments["nk"] as String

                // The uuid value here is a hex group address, so "C001" becomes 49153; non-hex
                // text throws NumberFormatException, and uuid, command and nk must all be present
                // strings or the casts above throw.
                var groupAddress = groupAddressHex.toInt(radix = 16)
                Log.e("sendCommand","getAddressStatus "+groupAddressHex+"  "+command)

                MXMesh.sendGroupMessage(groupAddress,"10",command,1)
                result.success(mapOf("code" to "ok", "message" to "指令下发成功"))
            }
            "sendCommandWithCallback" -> {
                val arguments:Map<String,Any> = call.arguments as Map<String, Any>
                val mac = arguments["uuid"] as String
                val command = arguments["command"] as String
                var uuidRet = MeshSDK.getUUIDByMac(mac)

                if(uuidRet == null){
                    result.error("UUID_ERROR","无效的MAC："+mac,null)
                    return
                }
                // A Flutter Result may be answered only once, so isSent makes every callback after
                // the first return without replying.
                var isSent = false
                MXMesh.sendDeviceMessage(uuidRet,0,"11",command
                ,
                { meshState, map ->
                    if(isSent){return@sendDeviceMessage}
                        isSent = true
                        if(MeshState.SUCCESS.equals(meshState)){
                            var uuid:String=""
                            var msgData:String=""

                            // With a null map or no uuid key, uuid and msgData stay empty, yet
                            // success is still reported with the MAC looked up for an empty UUID.
                            if(map != null && map.containsKey("uuid"))
                            {
                                if(map.containsKey("data")){
                                    val data = map["data"] as ByteArray
                                   msgData = MeshParserUtils.bytesToHex(data, false)
                                    Log.d("MeshPlugin", " receive command->" + msgData)
                                }

                                 uuid = map["uuid"] as? String ?: ""
                            }
                            // 回调给APP
                            val msg = mapOf<String, Any?>(
                                "uuid" to MeshSDK.getMacByUUID(uuid),
                                "data" to msgData,
                                "code" to 0,
                                "elementIndex" to 0
                            )
                            // The device reply goes both to the receiveMessage stream and back as
                            // this call's result; elementIndex is always 0 on this path.
                            mainHandler.post {
                                eventSink?.success(msg)
                                result.success(mapOf<String, String>(
                                    "code" to "ok",
                                    "message" to "指令下发成功"
                                ))
                            }
                        }else{
                            Log.d("MeshPlugin", " meshState result: "+meshState )
                            mainHandler.post {
                                // Every non-SUCCESS state, not only a timeout, is reported with
                                // code "fail" and message "TIME_OUT".
                                result.error("fail", "TIME_OUT", null)
                            }
                        }
                },true,true,1500)
            }
            "receiveMessage" -> {
                // Registers the receive callback; messages are forwarded only while Dart listens
                // on receiveMessage, so those arriving before a listener exists are dropped.
                MXMesh.setReceiveMeshMessageCallback { map ->
                    Log.d("MeshPlugin", "===>收到mesh数据->$map")

                    var logDataString =""
                    // Data is hex-encoded only when both uuid and data keys exist; otherwise data
                    // is sent as an empty string, the MAC is looked up for an empty UUID, and
                    // elementIndex is null if element_index is absent.
                    if (map.containsKey("uuid") && map.containsKey("data")) {
                        val data = map["data"] as ByteArray
                        logDataString = MeshParserUtils.bytesToHex(data, false)
                        Log.d("MeshPlugin", " receive command->" + logDataString)
                    }

                    // 回调给APP
                    val msg = mapOf<String, Any?>(
                        "uuid" to MeshSDK.getMacByUUID((if (map.containsKey("uuid") ) map["uuid"] as? String else null) ?:""),
                        "data" to logDataString,
                        "code" to 0,
                        "elementIndex" to map["element_index"]
                    )
                    mainHandler.post {
                        eventSink?.success(msg)
                    }
                }
                result.success("Mesh SDK receiveMessage successfully.")
            }
            "setIvIndex" -> {
                val arguments = call.arguments as? Map<String, Any?>
                // A missing map or a non-Int ivIndex sets the IV index to 0, and the value
                // actually set is returned.
                val ivIndex = if(arguments!= null) arguments["ivIndex"] as? Int  ?:0 else  0
                MXMesh.setIvIndex(ivIndex)
                result.success(ivIndex);
            }
            "getIvIndex" -> {
                val ivIndex = MXMesh.getIvIndex()
                result.success(ivIndex);
            }
            "sequenceUpdate" -> {
                // Each update from MXMesh is posted to the sequenceNumber stream and logged; the
                // 50 is passed through to MXMesh as given.
                MXMesh.setMeshMessageSequenceUpdatedCallback(50) { update ->
                    Log.d("MeshPlugin","current sequence->"+update)
                    mainHandler.post { eventSinkSequence?.success(update) }
                }
                result.success("Mesh SDK sequenceUpdate successfully.")
            }
            "getMeshMessageSequence" -> {
                // 获取当前序列号
                val seq = MXMesh.getMeshMessageSequence()
                result.success(seq);
            }
            "setMeshMessageSequence" -> {
                val arguments = call.arguments as? Map<String, Any?>
                // Same defaulting as setIvIndex: a missing or non-Int sequenceNumber sets 0;
                // unlike importMesh, nothing is added.
                val curSeq = if(arguments!= null) arguments["sequenceNumber"] as? Int  ?:0 else  0

               MXMesh.setMeshMessageSequence(curSeq)

                result.success(curSeq);
            }
            "getUuid" -> {
                val arguments = call.arguments as? Map<String, Any?>
                // A missing mac is looked up as an empty string, and a null UUID from MeshSDK
                // becomes UUID_ERROR.
                var mac = (if(arguments!= null)(arguments["mac"] as? String) else null) ?:""

                var uuidRet = MeshSDK.getUUIDByMac(mac)
                if(uuidRet == null){
                    result.error("UUID_ERROR","无效的MAC："+mac,null)
                    return
                }

                result.success(uuidRet);
            }
            "getMac" -> {
                val arguments = call.arguments as? Map<String, Any?>
                val uuid = (if(arguments!= null)(arguments["uuid"] as? String) else null) ?:""
                // No null check here, so whatever getMacByUUID returns for the UUID, or for an
                // empty string when it is missing, is sent as the result.
                result.success(MeshSDK.getMacByUUID(uuid));
            }
        else -> result.notImplemented()
        }
    }


    /**
     * Takes a UUID, not a MAC; sends the fixed "12" and "1800" device message and only logs the
     * returned state code and message.
     */
    private fun sendPairSuccessful(uuid:String){
        MXMesh.sendDeviceMessage(uuid,0,"12","1800"
            ,
            { meshState, map ->
                Log.e("DevicePair",meshState.code.toString()+","+meshState.msg)
            })
    }
    private fun nooobProvisiong(device :ExtendedBluetoothDevice) {}
}
