/*
 * A single facade over the Nordic Android mesh library that sets up the mesh stack and forwards
 * scanning, connection, provisioning, key and node work to the connection and message managers.
 * initMesh must run first: it builds one NrfMeshRepository, hands it to both managers, and starts
 * a worker thread that drains a shared queue of MeshMsgSender objects. Outgoing messages either go
 * into that queue through sendMessage or are sent at once through realSendMessage. realSendMessage
 * registers reply callbacks with MeshHandler, reports sequence-number growth and passes the data
 * to the message manager. The network can also be imported from and exported to a JSON form that
 * carries keys, the IV index and node records.
 */
package com.belderix.sdk.mesh

import android.app.Application
import android.bluetooth.BluetoothDevice
import com.belderix.sdk.mesh.bean.MeshMsgSender
import com.belderix.sdk.mesh.bean.MeshState
import com.belderix.sdk.mesh.callback.scan.AbsScanListener
import com.belderix.sdk.mesh.mesh.BleMeshManager
import com.belderix.sdk.mesh.mesh.MeshConnectionManager
import com.belderix.sdk.mesh.mesh.MeshMessageManager
import com.belderix.sdk.mesh.mesh.NrfMeshRepository
import com.belderix.sdk.mesh.mesh.data.IndicateRequest
import com.belderix.sdk.mesh.mesh.data.NotifyRequest
import com.belderix.sdk.mesh.util.MeshMessageUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import no.nordicsemi.android.mesh.ApplicationKey
import no.nordicsemi.android.mesh.Features
import no.nordicsemi.android.mesh.NetworkKey
import no.nordicsemi.android.mesh.NodeKey
import no.nordicsemi.android.mesh.logger.MeshLogger
import no.nordicsemi.android.mesh.models.VendorModel
import no.nordicsemi.android.mesh.transport.ConfigAppKeyAdd
import no.nordicsemi.android.mesh.transport.ConfigCompositionDataGet
import no.nordicsemi.android.mesh.transport.ConfigNodeReset
import no.nordicsemi.android.mesh.transport.ConfigProxyGet
import no.nordicsemi.android.mesh.transport.Element
import no.nordicsemi.android.mesh.transport.MeshMessage
import no.nordicsemi.android.mesh.transport.MeshModel
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode
import no.nordicsemi.android.mesh.transport.ProxyConfigAddAddressToFilter
import no.nordicsemi.android.mesh.transport.ProxyConfigRemoveAddressFromFilter
import no.nordicsemi.android.mesh.transport.VendorModelMessageAcked
import no.nordicsemi.android.mesh.transport.VendorModelMessageUnacked
import no.nordicsemi.android.mesh.utils.AddressArray
import no.nordicsemi.android.mesh.utils.AuthenticationOOBMethods
import no.nordicsemi.android.mesh.utils.MeshAddress
import no.nordicsemi.android.mesh.utils.MeshParserUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

/**
 * Every public method reads the lateinit managers, so any call made before initMesh throws
 * Kotlin's UninitializedPropertyAccessException instead of returning a state.
 */
object MXMesh {
    private const val TAG = "MXMesh"
    /**
     * Default reply timeout in milliseconds. resetNode uses it, and it is the default
     * timeoutMillis of sendMessage and sendDeviceMessage; the other config messages pass their own
     * 2000 or 5000 ms.
     */
    private const val TIMEOUT_MILLIS = 1500L

    //region 自定义配置
    internal var COMPANY_IDENTIFIER = 0x0922
        /**
         * Only initMesh can change this value. It is written into imported nodes and used as the
         * company identifier of group messages; device messages use the bound model's own
         * identifier instead.
         */
        private set

    /**
     * VendorModel的MODEL_ID
     */
    private val _modelId: Int by lazy { 0x0001002E }

    /**
     * 消息队列，解决消息并发问题
     */
    private val _msgQueue: ConcurrentLinkedQueue<MeshMsgSender> by lazy { ConcurrentLinkedQueue<MeshMsgSender>() }
    //endregion

    //region 通用回调
    private lateinit var _meshConnection: MeshConnectionManager
    /**
     * Both managers are assigned together in initMesh and wrap the same repository instance.
     */
    private lateinit var _meshMessage: MeshMessageManager

    /**
     * 消息序列号更新回调，当消息序列号变更时会通知
     */
    private var _msgSequenceUpdateCallback: ((sequence: Int) -> Unit)? = null

    /**
     * 设备状态变化返回的状态
     */
    internal var connectStateCallback: ((MeshState) -> Unit)? = null

    /**
     * 设备返回的其他消息
     */
    internal var otherMsgCallback: ((Pair<String, ByteArray>) -> Unit)? = null

    /**
     * 接收到MeshMessage或发送消息成功后的回调
     */
    internal var meshMsgCallback: ((Map<String, Any>) -> Unit)? = null
    /**
     * Smallest growth of the sequence number that makes realSendMessage report it; set through
     * setMeshMessageSequenceUpdatedCallback.
     */
    private var meshMsgSequenceUpdateInterval: Int = 50
    /**
     * Last sequence value reported by realSendMessage, used as the base for the interval
     * comparison.
     */
    private var oldSequence: Int = 0
    //endregion

    //region mesh初始化
    /**
     * mesh初始化
     *
     * @param messageQueueIntervalMillisecond 发送连续mesh消息时的延时（毫秒）
     * @param companyIdentifierHex 默认0x0922
     * @param logEnable 是否启用日志输出，默认false
     */
    fun initMesh(
        application: Application,
        logEnable: Boolean = false,
        companyIdentifierHex: Int? = null,
        messageQueueIntervalMillisecond: Long = 200
    ) {
        //是否开启日志输出
        MeshLogger.enableLog(logEnable)

        //设置厂商识别码
        if (companyIdentifierHex != null) {
            // When null is passed, the built-in 0x0922 stays in effect.
            this.COMPANY_IDENTIFIER = companyIdentifierHex
        }

        //初始化网络仓库
        val mMeshNetworkRepository = NrfMeshRepository(application)

        // The connection manager and message manager get the same repository object, so keys and
        // nodes created through one are the ones the other works with.
        _meshConnection = MeshConnectionManager(mMeshNetworkRepository)
        _meshMessage = MeshMessageManager(mMeshNetworkRepository)
        MeshLogger.debug(TAG, "mesh init success.")

        //在线程池中循环发送队列中的消息
        val pool = Executors.newCachedThreadPool()
        // The worker runs for the life of the pool and never exits. It takes one sender at a time,
        // sends it through realSendMessage and then sleeps the configured interval, so queued
        // messages go out at least messageQueueIntervalMillisecond apart. For example, three
        // queued messages with the default 200 ms span about 400 ms plus send time.
        pool.execute {
            while (true) {
                // When the queue is empty the loop checks again at once without sleeping; the
                // sleep follows only a message that was actually polled.
                if (_msgQueue.isNotEmpty()) {
                    _msgQueue.poll()?.let { meshMsgSender ->
                        realSendMessage(meshMsgSender)
                        //固定时间后执行下一条消息
                        Thread.sleep(messageQueueIntervalMillisecond)
                    }
                }
            }
        }
    }

    /**
     * 分配Provisioner地址
     * 当初期Provisioner地址已被占用时可调用本方法
     * @param unicastAddress 单播地址
     */
    fun setProvisionerUnicastAddress(unicastAddress: Int) {
        MeshLogger.debug(TAG, "setProvisionerUnicastAddress() unicastAddress: $unicastAddress")
        // Without a loaded network this does nothing and reports nothing.
        _meshConnection.meshNetwork?.let { meshNetwork ->
            // Assign provisioner address
            meshNetwork.selectedProvisioner.assignProvisionerAddress(unicastAddress)
            //Update the node with new address
            val provisionerNode = meshNetwork.getNode(meshNetwork.selectedProvisioner.provisionerUuid)
            // If the provisioner has no node entry, only the provisioner record gets the new
            // address.
            provisionerNode?.let {
                it.unicastAddress = unicastAddress
                MeshLogger.debug(TAG, "provisioner unicastAddress applying: $unicastAddress")
            }
        }
    }

    /**
     * 获取mesh消息序列号
     */
    fun getMeshMessageSequence(): Int {
        // Reads the sequence from the selected provisioner's own node. The method returns 0 when
        // the network is missing and also when that node is missing, although the log names only
        // the first case.
        _meshConnection.meshNetwork?.let { meshNetwork ->
            val provisionerUuid = meshNetwork.selectedProvisioner.provisionerUuid
            val provisionerNode = meshNetwork.getNode(provisionerUuid)
            provisionerNode?.let {
                return provisionerNode.sequenceNumber
            }
        }
        MeshLogger.error(TAG, "getMeshMessageSequence() meshNetwork is null return 0")
        return 0
    }

    /**
     * 设置mesh消息序列号
     * @param sequence 序列号大于等于0xFFFF00时会被设置为0
     */
    fun setMeshMessageSequence(sequence: Int) {
        MeshLogger.debug(TAG, "setMeshMessageSequence() sequence: $sequence")
        _meshConnection.meshNetwork?.let { meshNetwork ->
            val provisionerUuid = meshNetwork.selectedProvisioner.provisionerUuid
            val provisionerNode = meshNetwork.getNode(provisionerUuid)
            provisionerNode?.let {
                // Values at or above 0xFFFF00 are stored as 0. For example, 16776960 (0xFFFF00)
                // becomes 0, while 16776959 is kept as is.
                it.sequenceNumber = if (sequence >= 0xFFFF00) 0 else sequence
                MeshLogger.debug(TAG, "sequenceNumber applying: ${it.sequenceNumber}")

                // The update callback receives the stored value, so after the clamp it receives 0,
                // not the requested number.
                _msgSequenceUpdateCallback?.invoke(it.sequenceNumber)
            }
        }
    }

    /**
     * 获取ivIndex值
     */
    fun getIvIndex(): Int {
        // The IV index is held by the connection manager; importMeshNetwork sets it from the JSON
        // through setIvIndex.
        return _meshConnection.ivIndex
    }

    /**
     * 设置ivIndex值
     */
    fun setIvIndex(ivIndex: Int) {
        _meshConnection.ivIndex = ivIndex
    }

    /**
     * 断开所有连接并重置mesh网络
     */
    fun resetMeshNetwork() {
        // Connections are closed before the network data is reset, so no link keeps using the old
        // state while it is cleared.
        disConnect()
        _meshConnection.resetMeshNetwork()
    }

    /**
     * 导入mesh网络，JSON字符串
     *
     * @param meshNetworkConfig JSON格式的网络数据
     * @param resultState 返回操作结果
     */
    @Synchronized
    fun importMeshNetwork(meshNetworkConfig: String, resultState: ((MeshState) -> Unit)) {
        MeshLogger.debug(TAG, "importMesh, length: ${meshNetworkConfig.length}")

        // An empty string gives FAIL even when the SDK is not initialised; only a non-empty config
        // reaches the NOT_INIT check.
        if (meshNetworkConfig.isEmpty()) {
            resultState.invoke(MeshState.FAIL)
            return
        }
        // Keys and nodes are merged into the already loaded network, so a network must exist
        // first.
        val meshNetwork = _meshConnection.meshNetwork ?: kotlin.run {
            MeshLogger.debug(TAG, "meshNetwork is null")
            resultState.invoke(MeshState.NOT_INIT)
            return
        }

        // convert string to json object
        val jsonObject = JSONObject(meshNetworkConfig)
        //update ivIndex
        if (jsonObject.has("netKeys")) {
            // Each netKeys entry must carry a "key" string and a non-empty "appKeys" array of
            // strings; otherwise the org.json getters throw JSONException out of this method.
            val netKeys = jsonObject.getJSONArray("netKeys")
            val netKeysLength: Int = netKeys.length()
            // add netKeys and bind appKeys
            for (i in 0 until netKeysLength) {
                val netKey = netKeys.getJSONObject(i)
                if (netKey.has("IVIndex")) {
                    // Every entry that has IVIndex overwrites the previous one, so with several
                    // network keys the last entry's value wins.
                    setIvIndex(netKey.getInt("IVIndex"))
                }
                val keyString = netKey.getString("key")

                val appKeys = netKey.getJSONArray("appKeys")
                // Only the first app key of each entry is created; any further app keys listed
                // there are ignored.
                val key = appKeys.get(0) as String
                // Network keys are created before nodes are parsed because node matching below
                // looks keys up in the network. The result is only logged, so NET_KEY_EXIST or
                // APP_KEY_EXIST does not stop the import, and keys that already exist still match.
                createNetworkKey(
                    keyString,
                    key
                ) { state ->
                    MeshLogger.debug(TAG, "importMeshNetwork() createNetworkKey: $state")
                }
            }
        }

        if (jsonObject.has("nodes")) {
            val nodes=jsonObject.getJSONArray("nodes")
            if (nodes.length() > 0) {
                val mImportNodes = ArrayList<ProvisionedMeshNode>()
                val mImportNodesNotNew=ArrayList<ProvisionedMeshNode>()
                // Snapshot of the current nodes, used to split the imported nodes into new and
                // already-known ones.
                val nodeExist = getAllNode()
                val nodesLength: Int = nodes.length()
                for (i in 0 until nodesLength) {
                    val node = nodes.getJSONObject(i)
                    // A node entry missing deviceUUID, unicastAddress, deviceKey or appKeys is
                    // skipped with a log, and the rest of the array is still processed.
                    if (!node.has("deviceUUID")) {
                        MeshLogger.error(TAG, "deviceUUID of the node do not exist")
                        continue
                    }
                    if (!node.has("unicastAddress")){
                        MeshLogger.error(TAG, "unicastAddress of the node do not exist")
                        continue
                    }
                    if (!node.has("deviceKey")) {
                        MeshLogger.error(TAG, "deviceKey of the node do not exist")
                        continue;
                    }
                    if (!node.has("appKeys")) {
                        MeshLogger.warn(TAG, "appKeys of the node do not exist")
                        continue;
                    }

                    // Key indexes are collected from the network's own keys, not from the JSON, so
                    // the indexes always refer to keys present in this network.
                    val mAppKeyIndexes = ArrayList<NodeKey>()
                    val mNetKeys = ArrayList<NodeKey>()
                    val appKeys = node.getJSONArray("appKeys")

                    val appKeysLength: Int = appKeys.length()
                    for (j in 0 until appKeysLength) {
                        val appKey = appKeys.getJSONObject(j)
                        val netKeyStr = appKey.getString("netKey")

                        // Matching compares hex strings while ignoring case. An appKeys entry
                        // whose netKey or key is not in the network adds nothing, and no error is
                        // logged for it.
                        val netKey = getNetworkKey(netKeyStr)
                        netKey?.let {
                            mNetKeys.add(NodeKey(it.keyIndex, false))
                        }

                        val appKeyStr = appKey.getString("key")
                        val applicationKey = getApplicationKeyByString(appKeyStr)
                        applicationKey?.let {
                            mAppKeyIndexes.add(NodeKey(it.keyIndex, false))
                        }
                    }
                    // A node is dropped unless at least one network key and at least one app key
                    // matched.
                    if (mNetKeys.isEmpty() || mAppKeyIndexes.isEmpty()) {
                        MeshLogger.error(TAG, "key not matched: $appKeys")
                        continue
                    }
                    val newNode = ProvisionedMeshNode()

                    val unicastAddressJsonValue = node.get("unicastAddress")
                    // A string address is read as hex and a JSON number is taken as is. For
                    // example, "1a" gives 26 and 26 gives 26. Any other JSON type skips the node.
                    val unicastAddress: Int = when (unicastAddressJsonValue) {
                        is String -> unicastAddressJsonValue.toInt(16)
                        is Int -> unicastAddressJsonValue
                        else -> {
                            MeshLogger.error(TAG, "error unicastAddress: $unicastAddressJsonValue")
                            continue
                        }
                    }
                    newNode.unicastAddress = unicastAddress

                    // Imported nodes take the mesh UUID of the selected provisioner, which ties
                    // them to this network.
                    newNode.meshUuid = meshNetwork.selectedProvisioner.meshUuid
                    newNode.uuid = node.getString("deviceUUID")
                    newNode.setCompanyIdentifier(COMPANY_IDENTIFIER)
                    newNode.addedNetKeys = mNetKeys
                    newNode.addedAppKeys = mAppKeyIndexes
                    // The hex device key string is turned into bytes; exportMeshNetwork writes it
                    // in the same hex form.
                    newNode.deviceKey = MeshParserUtils.toByteArray(node.getString("deviceKey"))

                    // deviceName takes precedence over name; with neither key the node name is
                    // left unset.
                    if (node.has("deviceName")) {
                        newNode.nodeName = node.getString("deviceName")
                    } else if (node.has("name")) {
                        newNode.nodeName = node.getString("name")
                    }

                    //Update elements if present in the json
                    if (node.has("elements")) {
                        val elements = node.getJSONArray("elements")
                        val elementsLength: Int = elements.length()
                        for (j in 0 until elementsLength) {
                            val element = elements.getJSONObject(j)

                            // A LinkedHashMap keeps models in JSON order, which matters where
                            // callers pick models or elements by position.
                            val models: MutableMap<Int, MeshModel> = LinkedHashMap<Int, MeshModel>()
                            if (element.has("models")) {
                                val meshModels = element.getJSONArray("models")
                                val meshModelsLength: Int = meshModels.length()
                                for (k in 0 until meshModelsLength) {
                                    val model: JSONObject = meshModels.getJSONObject(k)

                                    val modelIdJsonValue=model.getString("modelId")
                                    // An id longer than eight characters is parsed as decimal,
                                    // otherwise as hex. For example, "0001002E" (eight characters)
                                    // gives 0x1002E = 65582, while "4294967295" (ten characters)
                                    // is parsed as decimal; a hex string longer than eight
                                    // characters throws NumberFormatException.
                                    val modelId=if(modelIdJsonValue.length>8) modelIdJsonValue.toInt() else modelIdJsonValue.toInt(16)

                                    val mMeshModel: MeshModel = VendorModel(modelId)
                                    val bindedKeys = model.getJSONArray("bind")
                                    val bindedKeysLength: Int = bindedKeys.length()
                                    for (l in 0 until bindedKeysLength) {
                                        val boundAppKey: String = bindedKeys.getString(l)
                                        val boundKey = getApplicationKeyByString(boundAppKey)
                                        // A bound key found in the network is bound by its index.
                                        // An unknown bound key instead binds every app key index
                                        // collected for the node. Each model needs a "bind" array,
                                        // or getJSONArray throws.
                                        if (null != boundKey) {
                                            mMeshModel.setBoundAppKeyIndex(boundKey.keyIndex)
                                        } else {
                                            for (appKey in mAppKeyIndexes) {
                                                mMeshModel.setBoundAppKeyIndex(appKey.index)
                                            }
                                        }
                                    }
                                    // Models are keyed by model id, so two JSON models with the
                                    // same id leave only the last one.
                                    models[mMeshModel.getModelId()] = mMeshModel
                                }
                            } else {
                                //Add a model for configuration server
                                val configModel: MeshModel = VendorModel(_modelId)
                                // An element with no "models" gets one vendor model with the SDK's
                                // model id, bound to all of the node's matched app keys.
                                // sendDeviceMessage later looks up that same id.
                                for (appKey in mAppKeyIndexes) {
                                    configModel.setBoundAppKeyIndex(appKey.index)
                                }
                                models[configModel.getModelId()] = configModel
                            }
                            // Element addresses follow the node address in JSON order. For
                            // example, unicast 0x0005 with three elements gives 0x0005, 0x0006 and
                            // 0x0007 at indexes 0, 1 and 2.
                            val elementAddress = newNode.unicastAddress + j
                            val mMeshNodeElement =  Element(elementAddress, j, models)
                            newNode.elements[elementAddress] = mMeshNodeElement
                        }
                    } else {
                        //If composition elements are not defined, add one element with one vendor model
                        val configModel: MeshModel = VendorModel(_modelId)
                        // With no elements in the JSON, the node gets a single element with the
                        // same default vendor model bound to all matched app keys.
                        for (appKey in mAppKeyIndexes) {
                            configModel.setBoundAppKeyIndex(appKey.index)
                        }
                        val models: HashMap<Int, MeshModel> =
                            HashMap<Int, MeshModel>()
                        models[configModel.getModelId()] = configModel

                        // This single element sits at the node's own unicast address with index 0.
                        val mMeshNodeElement =  Element(newNode.unicastAddress,0,models)
                        newNode.elements[newNode.unicastAddress] = mMeshNodeElement
                    }
                    // Whether a node already exists depends on ProvisionedMeshNode's equality
                    // against the snapshot taken before the loop. Only new nodes get the default
                    // identifiers, timestamp and features below.
                    if (nodeExist!=null&&nodeExist.contains(newNode)){
                        mImportNodesNotNew.add(newNode)
                    }else{
                        //Initialize the missing values
                        newNode.productIdentifier = 0
                        // Default product, version, replay-protection and feature values are
                        // filled in because the JSON format carries none of them.
                        newNode.versionIdentifier = 1
                        newNode.crpl = 0
                        newNode.timeStamp = System.currentTimeMillis()
                        //Adding default features as not all node support the below features which stops proxy connection with older app.
                        newNode.nodeFeatures =  Features(1, 1, 1, 1)

                        mImportNodes.add(newNode)
                    }
                }
                // New and already-known nodes are passed as separate lists; what the network does
                // with each list is up to importProvisionedMeshNode.
                meshNetwork.importProvisionedMeshNode(
                    mImportNodes,
                    mImportNodesNotNew
                )
                // FAIL here means the nodes array was non-empty but every entry was skipped.
                if (mImportNodes.isEmpty()&&mImportNodesNotNew.isEmpty()) {
                    resultState.invoke(MeshState.FAIL)
                } else {
                    resultState.invoke(MeshState.SUCCESS)
                }
            } else {
                // A present but empty nodes array counts as success, so a key-only import
                // succeeds.
                resultState.invoke(MeshState.SUCCESS)
            }
        } else {
            // With no "nodes" key at all the import also succeeds, after the key and IV index
            // steps above.
            resultState.invoke(MeshState.SUCCESS)
        }
    }

    /**
     * 导出mesh网络，JSON字符串
     */
    @Throws(JSONException::class)
    fun exportMeshNetwork(): String {
        val jsonObject = JSONObject()
        val jsonNetKeyArray = JSONArray()

        val meshNetwork = _meshConnection.meshNetwork
        val netKeys = meshNetwork?.netKeys
        val appKeys = meshNetwork?.appKeys
        // Without a network, or with no network or app keys, the method returns an empty string
        // instead of JSON.
        if (netKeys.isNullOrEmpty() || appKeys.isNullOrEmpty()) {
            MeshLogger.error(TAG, "exportMeshNetwork() NK or AK list is empty")
            return ""
        }
        // meshNetwork cannot be null here, because both key lists were read from it and found
        // non-empty.
        val ivIndex = meshNetwork!!.ivIndex

        for (netKey in netKeys) {
            val keyJsonObject = JSONObject()

            val netKeyStr = MeshParserUtils.bytesToHex(netKey.key, false)
            keyJsonObject.put("key", netKeyStr)

            keyJsonObject.put("appKeys", getAppKey(netKey))
            // The single network IV index is repeated in every netKeys entry; importMeshNetwork
            // reads it back from each entry.
            keyJsonObject.put("IVIndex", ivIndex.ivIndex)

            jsonNetKeyArray.put(keyJsonObject)
        }

        jsonObject.put("netKeys", jsonNetKeyArray)
        val jsonNodesArray = JSONArray()

        // Position 0 in the node list is taken to be the provisioner's own node and is left out of
        // the export.
        val nodes = getAllNode()
        //Don't add the current node which is the first index.
        nodes?.forEachIndexed { index, node ->
            if (index > 0) {
                val nodeJson = JSONObject()
                val appKeysJsonArray = JSONArray()

                val addedNetKeys = node.addedNetKeys
                addedNetKeys.forEach {
                    // Each node key index is used as a position in the netKeys list to find the
                    // key bytes.
                    val key = netKeys[it.index]
                    // Only the first app key bound to that network key index is written for each
                    // of the node's network keys.
                    val appKey = appKeys.firstOrNull { appKey ->
                        appKey.boundNetKeyIndex == it.index
                    }

                    if (appKey != null) {
                        val appKeyJsonObject = JSONObject()
                        appKeyJsonObject.put("key", MeshParserUtils.bytesToHex(appKey.key, false))
                        appKeyJsonObject.put("netKey", MeshParserUtils.bytesToHex(key.key, false))
                        appKeysJsonArray.put(appKeyJsonObject)
                    }
                }

                nodeJson.put("appKeys", appKeysJsonArray)
                // The address is written as unpadded lowercase hex. For example, 26 becomes "1a",
                // which importMeshNetwork parses back to 26.
                nodeJson.put("unicastAddress", node.unicastAddress.toString(16))
                nodeJson.put("deviceUUID", node.uuid)
                nodeJson.put("deviceKey", MeshParserUtils.bytesToHex(node.deviceKey, false))
                // Names and elements are not exported, so a re-import of these nodes builds the
                // single default element for each one.
                jsonNodesArray.put(nodeJson)
            }
        }

        jsonObject.put("nodes", jsonNodesArray)

        return jsonObject.toString()
    }
    //endregion

    //region 秘钥管理
    /**
     * 创建网络密钥（相当于mesh网络）
     *
     * @param networkKey 网络秘钥
     * @param applicationKey 应用（App）密钥，为空时自动生成
     * @param resultState 秘钥设置结果
     */
    fun createNetworkKey(networkKey: String, applicationKey: String? = null, resultState: ((MeshState) -> Unit)) {
        // A blank key is rejected before the network check, so PARAMETER_EMPTY takes precedence
        // over NOT_INIT.
        if (networkKey.isBlank()) {
            resultState.invoke(MeshState.PARAMETER_EMPTY)
            return
        }
        val meshNetwork = _meshConnection.meshNetwork ?: kotlin.run {
            resultState.invoke(MeshState.NOT_INIT)
            return
        }
        //创建 Network KEY
        val netKeyBytes = MeshParserUtils.toByteArray(networkKey)
        // Duplicate detection compares the decoded key bytes, so "AABB..." and "aabb..." count as
        // the same key.
        if (meshNetwork.isNetKeyExists(netKeyBytes)) {
            resultState.invoke(MeshState.NET_KEY_EXIST)
            return
        }
        // The network key is created and then added to the network before any app key work starts.
        val netKey = meshNetwork.createNetworkKey(netKeyBytes)
        meshNetwork.addNetKey(netKey)

        //创建 Application Key
        val appKey = if (applicationKey.isNullOrEmpty()) {
            // A null or empty app key string makes the network generate a new app key.
            meshNetwork.createAppKey()
        } else {
            meshNetwork.createAppKey(MeshParserUtils.toByteArray(applicationKey))
        }
        // The app key is bound to the new network key's index before the duplicate check runs.
        appKey.boundNetKeyIndex = netKey.keyIndex
        // When this returns APP_KEY_EXIST, the network key added above stays in the network.
        if (meshNetwork.isAppKeyExists(appKey.key)) {
            resultState.invoke(MeshState.APP_KEY_EXIST)
            return
        }
        meshNetwork.addAppKey(appKey)
        resultState.invoke(MeshState.SUCCESS)
    }

    /**
     * 激活网络密钥
     *
     * @param networkKey 网络密钥
     */
    fun setCurrentNetworkKey(networkKey: String) {
        _meshConnection.meshNetwork ?: kotlin.run {
            MeshLogger.debug(TAG, "setCurrentNetworkKey() failed,MeshNetwork not exist")
            return
        }
        MeshLogger.debug(TAG, "setCurrentNetworkKey()")
        // The hex string is handed to the network as given; whether it matches an existing key is
        // decided there.
        _meshConnection.meshNetwork!!.setCurrentNetworkKey(networkKey)
    }

    /**
     * 获取激活的网络密钥
     */
    fun getCurrentNetworkKey(): String? {
        // Returns null when no key is current, otherwise the key bytes as hex.
        return _meshConnection.currentNetworkKey?.let {
            MeshParserUtils.bytesToHex(it.key, false)
        }
    }

    /**
     * 获取网络秘钥
     * @param networkKey 网络秘钥
     */
    fun getNetworkKey(networkKey: String): NetworkKey? {
        _meshConnection.meshNetwork?.netKeys?.forEach {
            // Compares hex strings without regard to case. The first match in the network's list
            // wins, and null is returned when nothing matches or no network is loaded.
            if (MeshParserUtils.bytesToHex(it.key, false).equals(networkKey, true)) {
                return it
            }
        }
        return null
    }

    /**
     * 获取应用秘钥（AppKey）
     */
    private fun getApplicationKeyByString(applicationKey: String): ApplicationKey? {
        _meshConnection.meshNetwork?.appKeys?.forEach {
            if (MeshParserUtils.bytesToHex(it.key, false).equals(applicationKey, true)) {
                return it
            }
        }
        return null
    }

    /**
     * 获取网络秘钥（NetworkKey）下的应用秘钥（AppKey）
     *
     * @param networkKey 网络秘钥
     */
    private fun getAppKey(networkKey: String): MutableList<ApplicationKey> {
        val appKeyList = mutableListOf<ApplicationKey>()
        // The input is uppercased, though getNetworkKey already ignores case. An unknown network
        // key leaves the list empty.
        val network = getNetworkKey(networkKey.uppercase())
        _meshConnection.meshNetwork?.appKeys?.forEach {
            if (null != network && it.boundNetKeyIndex == network.keyIndex) {
                appKeyList.add(it)
            }
        }
        return appKeyList
    }

    /**
     * 获取网络秘钥（NetworkKey）下的应用秘钥（AppKey）
     *
     * @param networkKey 网络秘钥
     */
    private fun getAppKey(networkKey: NetworkKey): JSONArray {
        val jsonArray = JSONArray()

        // Collects the hex of every app key bound to this network key's index, in the network's
        // list order; exportMeshNetwork uses it for each netKeys entry.
        _meshConnection.meshNetwork?.appKeys?.forEach {
            if (it.boundNetKeyIndex == networkKey.keyIndex) {
                jsonArray.put(MeshParserUtils.bytesToHex(it.key, false))
            }
        }

        return jsonArray
    }

    /**
     * 获取网络秘钥（NetworkKey）下的应用秘钥（AppKey）
     *
     * @param networkKey 网络秘钥
     */
    fun getApplicationKey(networkKey: String): List<String> {
        // This lookup compares decoded bytes rather than hex strings, so case differences in the
        // input do not matter.
        if (networkKey.isBlank()) return emptyList()
        val list = mutableListOf<String>()

        _meshConnection.meshNetwork?.apply {
            val netKey = this.netKeys?.find {
                it.key.contentEquals(MeshParserUtils.toByteArray(networkKey))
            }
            netKey?.let { netKeyIt ->
                this.appKeys?.forEach { applicationKey ->
                    if (applicationKey.boundNetKeyIndex == netKeyIt.keyIndex) {
                        list.add(MeshParserUtils.bytesToHex(applicationKey.key, false))
                    }
                }
            }
        }
        return list
    }
    //endregion

    //region 节点管理
    /**
     * 获取所有节点（包括正在连接的mesh代理节点）
     */
    fun getAllNode(): MutableList<ProvisionedMeshNode>? {
        // Returns the network's own node list, or null when no network is loaded.
        _meshConnection.meshNetwork?.let { network ->
            return network.nodes
        } ?: kotlin.run {
            return null
        }
    }

    /**
     * 获取某个节点
     *
     * @param unicastAddress 单播地址
     */
    fun getNode(unicastAddress: Int): ProvisionedMeshNode? {
        _meshConnection.meshNetwork?.let { network ->
            return network.getNode(unicastAddress)
        } ?: kotlin.run {
            return null
        }
    }

    /**
     * 根据UUID获取某个节点
     *
     * @param uuid 蓝牙设备的32位UUID
     */
    fun getNode(uuid: String): ProvisionedMeshNode? {
        _meshConnection.meshNetwork?.let { network ->
            return network.getNode(uuid)
        } ?: kotlin.run {
            return null
        }
    }

    /**
     * 删除某个节点
     * @param node 需要删除的节点
     */
    fun deleteNode(node: ProvisionedMeshNode): Boolean {
        MeshLogger.info(TAG, "deleteNode() uuid: ${node.meshUuid}")
        // Returns false when no network is loaded; otherwise returns the network's own result.
        return _meshConnection.meshNetwork?.deleteNode(node) ?: false
    }

    /**
     * 重置device
     *
     * @param node mesh网络中的节点device
     * @param resultState 重置结果回调
     */
    fun resetNode(node: ProvisionedMeshNode, resultState: MeshMsgCallback? = null) {
        // The callback key is 0x804A as hex, an underscore and the formatted address, so it begins
        // with "804A_".
        val dst = MeshAddress.formatAddress(node.unicastAddress)
        MeshLogger.info(TAG, "resetNode() uuid: ${node.meshUuid}")
        // The reset goes out through realSendMessage at once, skipping the queue. The trailing
        // flags follow sendMessage's order: timeout true, retry false, and auto-removal of the
        // callback false.
        realSendMessage(
            MeshMsgSender(
                node.unicastAddress,
                ConfigNodeReset(),
                String.format("%02X_$dst", 0x804A),
                resultState,
                TIMEOUT_MILLIS,
                true,
                false,
                false
            )
        )
    }

    /**
     * 获取节点的代理特性
     *
     * @param uuid 节点的32位UUID
     * @param resultState 获取是否支持代理的回调
     */
    fun getSupportProxyState(uuid: String, resultState: MeshMsgCallback) {
        val node = getNode(uuid)
        if (null == node) {
            MeshLogger.info(TAG, "getSupportProxyState() node is null, uuid: $uuid")
            // An unknown UUID is reported through the callback without sending anything.
            resultState.invoke(MeshState.NODE_NOT_EXIST, null)
            return
        }
        val dst = MeshAddress.formatAddress(node.unicastAddress)
        // The key starts with "8014_" and the reply wait is 2000 ms, longer than the 1500 ms
        // default.
        realSendMessage(
            MeshMsgSender(
                node.unicastAddress,
                ConfigProxyGet(),
                String.format("%02X_$dst", 0x8014),
                resultState,
                2000L
            )
        )
    }

    /**
     * 添加代理过滤器地址
     *
     * @param filterAddress 在该代理过滤器地址列表中添加组播地址（0xC000-0xFEFF）。
     * @param resultState 添加代理过滤地址结果
     */
    fun addProxyFilter(filterAddress: IntArray, resultState: MeshMsgCallback) {
        sendProxyFilter(filterAddress, true, resultState)
    }

    /**
     * 删除代理过滤器地址
     *
     * @param filterAddress 在该代理过滤器地址列表中删除组播地址（0xC000-0xFEFF）。
     * @param resultState 删除代理过滤地址结果
     */
    fun removeProxyFilter(filterAddress: IntArray, resultState: MeshMsgCallback) {
        sendProxyFilter(filterAddress, false, resultState)
    }

    /**
     * 发送mesh代理过滤器地址
     *
     * @param filterAddress 要管理的过滤器地址，仅处理0xC000-0xFEFF范围内的地址。
     * @param isAddFilter 是否是添加过滤器地址，反之则为删除
     * @param callback 添加（删除）代理过滤地址结果
     */
    private fun sendProxyFilter(filterAddress: IntArray, isAddFilter: Boolean, callback: MeshMsgCallback) {
        val addressArray = mutableListOf<AddressArray>()
        filterAddress.forEach {
            // Only addresses from 0xC000 to 0xFEFF are kept. For example, for [0xC001, 0x0005]
            // only 0xC001 is sent and 0x0005 is logged. Each kept address becomes an AddressArray
            // of the first two bytes of its formatted form.
            if (it in 0xC000..0xFEFF) {
                val address = MeshParserUtils.toByteArray(MeshAddress.formatAddress(it))
                addressArray.add(AddressArray(address[0], address[1]))
            } else {
                MeshLogger.warn(
                    TAG,
                    "ProxyConfigFilter[0xC000-0xCFFF] address:$it(${MeshAddress.formatAddress(it)}), isAddFilter: $isAddFilter"
                )
            }
        }
        // If no address passes the range check, the callback gets FAIL and nothing is sent.
        if (addressArray.isEmpty()) {
            MeshLogger.error(TAG, "ProxyConfigFilter valid addressArray is empty")
            callback.invoke(MeshState.FAIL, null)
            return
        }
        val meshMessage = if (isAddFilter) ProxyConfigAddAddressToFilter(
            addressArray
        ) else ProxyConfigRemoveAddressFromFilter(addressArray)
        // Filter messages are queued to destination 0 under the fixed key "03_0000", with timeout
        // and retry both on.
        sendMessage(
            String.format("%02X_0000", 0x03),
            0,
            meshMessage,
            callback,
            timeout = true,
            retry = true
        )
    }

    /**
     * 开始扫描mesh网络内device
     */
    fun startScan(extraServices: List<UUID>? = null) {
        // Finds devices that advertise either the provisioning or the proxy service, plus any
        // extra service UUIDs supplied.
        val serviceUUIDs = mutableListOf(BleMeshManager.MESH_PROVISIONING_UUID, BleMeshManager.MESH_PROXY_UUID)
        extraServices?.let {
            serviceUUIDs.addAll(it)
        }
        _meshConnection.startScan(serviceUUIDs)
    }

    /**
     * 开始扫描mesh网络内未设置的device
     */
    fun startScanUnprovisioned(extraServices: List<UUID>? = null) {
        // Only the provisioning service is scanned for, plus any extras supplied.
        val serviceUUIDs = mutableListOf(BleMeshManager.MESH_PROVISIONING_UUID)
        extraServices?.let {
            serviceUUIDs.addAll(it)
        }
        _meshConnection.startScan(serviceUUIDs)
    }

    /**
     * 开始扫描mesh网络内已加入组网的device（该类设备支持mash代理功能）
     * 如果扫描不到，请检查device是否属于当前mesh网络
     */
    fun startScanProxy() {
        // This variant takes no extra services.
        _meshConnection.startScan(listOf(BleMeshManager.MESH_PROXY_UUID))
    }

    /**
     * 停止扫描
     */
    fun stopScan() {
        _meshConnection.stopScan()
    }

    /**
     * 返回下一个可用的单播地址
     */
    fun getNextAvailableUnicastAddress(): Int {
        _meshConnection.meshNetwork?.apply {
            // Returns -1 when no network is loaded.
            return this.nextAvailableUnicastAddress(1, this.selectedProvisioner)
        } ?: kotlin.run {
            return -1
        }
    }

    /**
     * 设置入网中的单播地址
     *
     * @param uuid UUID,32位
     * @param unicastAddress 单播地址号
     * @param resultState 返回设置结果
     */
    fun setUnprovisionedNodeUnicastAddress(uuid: String, unicastAddress: Int, resultState: (MeshState) -> Unit) {
        val unicastAddressHex = String.format("%04X", unicastAddress)
        MeshLogger.info(TAG, "setUnprovisionedNodeUnicastAddress() $unicastAddressHex")
        // The address must lie between MeshAddress.DEFAULT_UNICASET_ADDRESS and 0x7FFF. For
        // example, 0x8000 gives PROVISIONING_UNICAST_ADDRESS_INVALID.
        if (unicastAddress < MeshAddress.DEFAULT_UNICASET_ADDRESS || unicastAddress > 0x7FFF) {
            resultState.invoke(MeshState.PROVISIONING_UNICAST_ADDRESS_INVALID)
        } else if (null != getNode(unicastAddress)) {
            resultState.invoke(MeshState.PROVISIONING_UNICAST_ADDRESS_USED)
        } else {
            // The address is handed to the connection manager only after both checks pass, and
            // SUCCESS follows immediately.
            _meshConnection.setUnprovisionedNodeUnicastAddress(uuid, unicastAddress)
            resultState.invoke(MeshState.SUCCESS)
        }
    }

    /**
     * 连接未设置的device
     *
     * @param bluetoothDevice 未加入mesh网络的device，mesh 代理device
     */
    fun startPairByNoOOB(bluetoothDevice: BluetoothDevice, uuid: String, resultState: (MeshState) -> Unit) {
        // Delegates to connect and only adds a debug log before passing each state through.
        connect(bluetoothDevice, uuid) { state ->
            MeshLogger.debug(TAG, "startPairByNoOOB() uuid: $uuid, state: $state")
            resultState.invoke(state)
        }
    }

    /**
     * 连接device
     *
     * @param bluetoothDevice 未加入mesh网络的device，mesh 代理device
     */
    fun connect(bluetoothDevice: BluetoothDevice, uuid: String, resultState: ((MeshState) -> Unit)?) {
        _meshConnection.connect(bluetoothDevice, uuid, resultState)
    }

    /**
     * 连接mesh代理device
     *
     * @param bluetoothDevice mesh 代理device
     */
    fun connectProxy(bluetoothDevice: BluetoothDevice) {
        // A proxy connection passes no UUID and no callback, so its state changes are not reported
        // through this call.
        _meshConnection.connect(bluetoothDevice, null, null)
    }

    /**
     * 将device设置为身份识别
     */
    fun identifyNode(uuid: String, resultState: (MeshState, parseEvent: Map<String, Any>?) -> Unit) {
        // An empty UUID gives UUID_EMPTY before any node lookup.
        if (uuid.isEmpty()) {
            resultState.invoke(MeshState.UUID_EMPTY, null)
            return
        }
        // Any existing node with this UUID is deleted first, so identifying a device that is
        // already known drops its stored record.
        getNode(uuid)?.let {
            deleteNode(it)
        }
        _meshConnection.identifyNode(uuid, resultState)
    }

    /**
     * 开始供应
     */
    fun startProvision(
        uuid: String,
        authMethod: AuthenticationOOBMethods,
        resultState: (MeshState, Map<String, Any>?) -> Unit
    ) {
        _meshConnection.startProvisioning(uuid, authMethod, resultState)
    }

    /**
     * 发送供应身份验证
     *
     * @param uuid UUID
     * @param authentication 输入OOB
     */
    fun sendProvisioningAuthentication(uuid: String, authentication: String) {
        _meshConnection.sendProvisioningAuthentication(uuid, authentication)
    }

    /**
     * 发送供应配置
     *
     * @param uuid UUID
     * @param confirmation 16进制字符串，最大长度64
     * @param randomConfirmation 16进制字符串，最大长度64
     */
    fun sendProvisioningConfirmation(uuid: String, confirmation: String, randomConfirmation: String) {
        _meshConnection.sendProvisioningConfirmation(uuid, confirmation, randomConfirmation)
    }

    /**
     * 发送供应数据
     *
     * @param uuid UUID
     */
    fun sendProvisioningData(uuid: String) {
        _meshConnection.sendProvisioningData(uuid)
    }
    //endregion


    /**
     * 绑定应用密钥
     *
     * @param uuid UUID
     * @param resultState 绑定结果
     */
    fun bindApplicationKey(uuid: String, resultState: (MeshState) -> Unit) {
        val node = getNode(uuid)
        if (null == node) {
            MeshLogger.error(TAG, "bindApplicationKey() node is null, uuid: $uuid")
            resultState.invoke(MeshState.NODE_NOT_EXIST)
            return
        }
        val currentNetKey = _meshConnection.currentNetworkKey
        if (null == currentNetKey) {
            MeshLogger.error(TAG, "current network key is null")
            resultState.invoke(MeshState.NET_KEY_NOT_EXIST)
        } else {
            // The current network key is required, and the first app key bound to it is the one
            // sent to the device.
            val appKeys = getAppKey(MeshParserUtils.bytesToHex(currentNetKey.key, false))
            if (appKeys.isEmpty()) {
                resultState.invoke(MeshState.APP_KEY_NOT_EXIST)
            } else {
                // The indicate subscription is switched on before the key is sent. The matching
                // switch-off below runs as soon as realSendMessage returns, without waiting for
                // the reply callback.
                setGattOtherIndicateService(
                    true,
                    UUID.fromString("00001801-0000-1000-8000-00805F9B34FB"),
                    UUID.fromString("00002a05-0000-1000-8000-00805F9B34FB"),
                    uuid
                )
                // Only the first app key bound to the current network key is added, even if more
                // are bound.
                val appKey = appKeys[0]
                val dst = MeshAddress.formatAddress(node.unicastAddress)
                realSendMessage(
                    MeshMsgSender(
                        node.unicastAddress,
                        ConfigAppKeyAdd(currentNetKey, appKey),
                        String.format("%02X_$dst", 0x8003),
                        { state, _ ->
                            if (state == MeshState.SUCCESS) {
                                // A successful key add is followed by a composition-data request.
                                // The caller's callback gets that request's result, so the final
                                // SUCCESS means both steps succeeded.
                                getCompositionData(node, appKey.keyIndex, resultState)
                            } else {
                                resultState.invoke(state)
                            }
                        },
                        5000L
                    )
                )
                setGattOtherIndicateService(
                    false,
                    UUID.fromString("00001801-0000-1000-8000-00805F9B34FB"),
                    UUID.fromString("00002a05-0000-1000-8000-00805F9B34FB"),
                    uuid
                )
            }
        }
    }


    /**
     * 获取配置数据
     *
     */
    private fun getCompositionData(node: ProvisionedMeshNode, appKeyIndex: Int, callback: (MeshState) -> Unit) {
        val dst = MeshAddress.formatAddress(node.unicastAddress)
        // The key starts with "02_" because 0x02 formatted with %02X gives "02". The request waits
        // up to 5000 ms and sends immediately, outside the queue.
        realSendMessage(
            MeshMsgSender(
                node.unicastAddress,
                ConfigCompositionDataGet(),
                String.format("%02X_$dst", 0x02),
                { state, _ -> callback.invoke(state) },
                5000L
            )
        )
    }

    /**
     * 删除供应数据
     *
     * @param uuid 需要移除的[uuid]，为空时删除所有
     */
    fun destroyProvisioningData(uuid: String? = null) {
        MeshLogger.debug(TAG, "destroyProvisioningData() uuid: $uuid")
        _meshConnection.destroyProvisioningData(uuid)
    }

    /**
     * 是否已连接
     */
    fun isConnected(): Boolean {
        // Reports the connection manager's proxy flag; sendDeviceMessage refuses to send when it
        // is false.
        return _meshConnection.isConnectedToProxy
    }

    /**
     * 断开连接
     * 如果用户调用时没有传 设备UUID ，则会断开所有mesh设备
     *
     * @param uuid 需要断开连接的UUID
     */
    fun disConnect(uuid: String? = null) {
        _meshConnection.disConnect(uuid)
    }

    /**
     * 监听私有gatt服务（透传数据）通过Notify属性返回的数据
     *
     * @param enable 是否打开透传数据返回功能
     * @param serviceUUID 服务的UUID
     * @param notifyUUID Notify属性的UUID
     * @param uuid UUID
     */
    fun setGattOtherNotifyService(enable: Boolean, serviceUUID: UUID, notifyUUID: UUID, uuid: String) {
        _meshConnection.setOtherService(uuid, NotifyRequest(enable, serviceUUID, notifyUUID))
    }

    /**
     * 监听私有gatt服务（透传数据）通过Indicate属性返回的数据
     *
     * @param enable 是否打开透传数据返回功能
     * @param serviceUUID 服务的UUID
     * @param indicateUUID Indicate属性的UUID
     * @param uuid UUID
     */
    fun setGattOtherIndicateService(
        enable: Boolean,
        serviceUUID: UUID,
        indicateUUID: UUID,
        uuid: String
    ) {
        _meshConnection.setOtherService(uuid, IndicateRequest(enable, serviceUUID, indicateUUID))
    }


    /**
     * 发送私有数据（透传数据）
     *
     * @param uuid UUID
     * @param data 发送的数据
     */
    fun sendGattOtherData(
        uuid: String,
        data: ByteArray
    ) {
        _meshMessage.sendOtherData(uuid, data)
    }

    /**
     * 发送mesh网络消息
     * Dst:地址
     * Message：消息
     */
    private fun realSendMessage(meshMsgSender: MeshMsgSender) {
        // Sequence tracking runs only when an update callback is set; with none set, no sequence
        // is read.
        _msgSequenceUpdateCallback?.apply {
            val sequence = getMeshMessageSequence()
            // At 0xFFFF00 or more, near the 24-bit limit, the sequence is reset to 0.
            // setMeshMessageSequence already reports 0 to this same callback, so the callback
            // receives 0 twice.
            if (sequence >= 0xFFFF00) {
                setMeshMessageSequence(0)
                invoke(0)
            } else {
                // The callback fires only when the sequence has grown by at least the interval
                // since the last report. For example, with interval 50 and oldSequence 100,
                // sequence 149 stays silent and sequence 150 is reported, making 150 the new base.
                if (sequence - oldSequence >= meshMsgSequenceUpdateInterval) {
                    oldSequence = sequence
                    invoke(sequence)
                }
            }
        }
        // A reply handler is registered only when both a key and a callback exist. An empty key,
        // as used for opcode "12", sends without waiting for any reply.
        if (meshMsgSender.key.isNotEmpty() && meshMsgSender.callback != null) {
            //添加消息回调
            MeshHandler.addRunnable(meshMsgSender)
        }
        // The data is sent after the callback registration, so a fast reply already finds its
        // handler registered.
        _meshMessage.sendMeshData(meshMsgSender.dst, meshMsgSender.message)
    }

    /**
     * 发送消息
     *
     * @param callbackKey 返回的消息key，使用 异步+延迟 时使用
     * @param dst 单播地址
     * @param message Mesh消息
     * @param callback Mesh消息返回
     * @param isUseMeshMsgQueue 是否将消息放入消息队列中，默认放入
     */
    internal fun sendMessage(
        callbackKey: String,
        dst: Int,
        message: MeshMessage,
        callback: MeshMsgCallback? = null,
        timeout: Boolean = false,
        retry: Boolean = false,
        timeoutMillis: Long = TIMEOUT_MILLIS,
        isAutoRemoveCallback: Boolean = true,
        isUseMeshMsgQueue: Boolean = true
    ) {
        val meshMsgSender =
            MeshMsgSender(dst, message, callbackKey, callback, timeoutMillis = timeoutMillis, timeout, retry, isAutoRemoveCallback)
        // Queued messages are paced by the worker from initMesh, while direct ones go out on the
        // caller's thread.
        if (isUseMeshMsgQueue) {
            //消息加入队列统一处理
            _msgQueue.offer(meshMsgSender)
        } else {
            //消息直接发送
            realSendMessage(meshMsgSender)
        }
    }

    /**
     * 发送设备消息
     *
     * @param uuid UUID，要发送消息的UUID
     * @param elementIndex 元素的下标
     * @param opcode 消息的操作码
     * @param paramHex 消息的参数
     * @param callback Mesh消息返回
     * @param tid TID
     * @param networkKey 获取密钥时使用
     * @param isSegmentedMessage 是否为开门锁等大数据包传输 消息
     */
    fun sendDeviceMessage(
        uuid: String,
        elementIndex: Int,
        opcode: String,
        paramHex: String,
        callback: MeshMsgCallback? = null,
        timeout: Boolean = false,
        retry: Boolean = false,
        timeoutMillis: Long = TIMEOUT_MILLIS,
        tid: String? = null,
        networkKey: String? = null,
        isUseMeshMsgQueue: Boolean = true,
        isSegmentedMessage: Boolean = false
    ) {
        // Each check below stops with its own state through the callback; with a null callback the
        // message is dropped silently.
        if (!isConnected()) {
            callback?.invoke(MeshState.DISCONNECTED, null)
            return
        }
        val node = getNode(uuid)
        if (null == node) {
            MeshLogger.error(TAG, "sendMeshPdu() node is null, uuid: $uuid")
            callback?.invoke(MeshState.NODE_NOT_EXIST, null)
            return
        }
        // The element is chosen by its position in the node's element map values, not by its
        // address; imported nodes keep JSON order.
        val element = node.elements?.values?.elementAtOrNull(elementIndex)
        if (null == element) {
            MeshLogger.error(TAG, "sendMeshPdu() elementIndex: $elementIndex")
            callback?.invoke(MeshState.ELEMENT_NOT_EXIST, null)
            return
        }
        // Only a vendor model stored under the SDK's model id is used. A missing or non-vendor
        // model gives MODEL_NOT_EXIST.
        val mMeshModel = element.meshModels?.get(_modelId)
        if (mMeshModel is VendorModel) {

            // Without a network key, the model's first bound app key index is resolved through the
            // network. With one, the first app key bound to that network key is used instead.
            val mAppKey = if (networkKey.isNullOrBlank()) {
                if (mMeshModel.boundAppKeyIndexes.isEmpty()) {
                    MeshLogger.error(TAG, MeshState.MODEL_NOT_BOUND_APP_KEY.msg)
                    callback?.invoke(MeshState.MODEL_NOT_BOUND_APP_KEY, null)
                    return
                }
                _meshConnection.meshNetwork?.getAppKey(mMeshModel.boundAppKeyIndexes[0])
            } else {
                MeshLogger.debug(TAG, "sendMeshPdu() designated networkKey")
                // getAppKey is called twice with the same string, and an unknown network key leads
                // to null and APP_KEY_NOT_EXIST.
                if (getAppKey(networkKey).isNotEmpty()) getAppKey(networkKey)[0] else null
            }
            if (mAppKey == null) {
                callback?.invoke(MeshState.APP_KEY_NOT_EXIST, null)
                return
            }
            MeshLogger.debug(
                TAG,
                "sendMeshPdu() uuid: $uuid,opCode: $opcode,tid: $tid,isSegmentedMessage: $isSegmentedMessage"
            )
            // Only an SDK-generated TID lets the reply callback be removed automatically, because
            // isPassTid is passed as isAutoRemoveCallback.
            val isPassTid: Boolean = tid.isNullOrBlank()
            val mTid = if (tid.isNullOrBlank()) {
                MeshMessageUtil.nextMeshMessageTid
            } else {
                tid
            }
            // The TID is placed directly before the parameters and must itself be hex. For
            // example, TID "0A" with parameters "0102" gives bytes 0A 01 02.
            val pdu = mTid + paramHex
            // Segmented messages use the acknowledged vendor message and all others the
            // unacknowledged one. Both parse the opcode string as hex, so "C1" becomes 0xC1.
            val meshMessage = if (isSegmentedMessage) {
                //大数据传输
                VendorModelMessageAcked(
                    mAppKey,
                    mMeshModel.getModelId(),
                    mMeshModel.companyIdentifier,
                    opcode.toInt(16),
                    MeshParserUtils.toByteArray(pdu)
                )
            } else {
                //普通数据传输
                VendorModelMessageUnacked(
                    mAppKey,
                    mMeshModel.getModelId(),
                    mMeshModel.companyIdentifier,
                    opcode.toInt(16),
                    MeshParserUtils.toByteArray(pdu)
                )
            }
            // The destination is the node address plus the element index; for node 0x0005 and
            // element 1 this is 0x0006. Opcode "12" gets an empty key, so its callback is never
            // registered.
            sendMessage(
                if ("12" == opcode) "" else MeshMessageUtil.generateCallbackKey(mTid, uuid),
                node.unicastAddress + elementIndex,
                meshMessage,
                callback,
                timeout,
                retry,
                timeoutMillis,
                isPassTid,
                isUseMeshMsgQueue
            )
        } else {
            callback?.invoke(MeshState.MODEL_NOT_EXIST, null)
        }
    }

    /**
     * 发送组消息
     *
     * @param groupAdd 组地址
     * @param opcode 消息的操作码
     * @param hex 消息的参数
     * @param sendCount 发送次数，发送多次可确保组内每个消息能正常收到
     */
    fun sendGroupMessage(groupAdd: Int, opcode: String, hex: String, sendCount: Int = 1) {
        // A null current network key falls through to the run block below, and only a log records
        // the failure.
        getCurrentNetworkKey()?.apply {
            if (this.isEmpty()) {
                MeshLogger.debug(TAG, MeshState.NET_KEY_NOT_EXIST.msg)
                return
            }
            val appKeys = getAppKey(this)
            if (appKeys.isEmpty()) {
                MeshLogger.debug(TAG, "sendGroupMessage() ${MeshState.APP_KEY_NOT_EXIST.msg}")
                return
            }
            val meshAddress = String.format("%04X", groupAdd)
            MeshLogger.debug(TAG, "sendGroupMessage() meshAddress: $meshAddress,opCode: $opcode,sendCount: $sendCount")

            // One TID is drawn once and reused for every repeat, so all sendCount copies carry the
            // same TID.
            val pdu = MeshMessageUtil.nextMeshMessageTid + hex
            val meshMessage = VendorModelMessageUnacked(
                appKeys[0],
                _modelId,
                COMPANY_IDENTIFIER,
                opcode.toInt(16),
                MeshParserUtils.toByteArray(pdu)
            )
            // Group sends run on an IO coroutine and call the message manager directly. They skip
            // the queue, the sequence reporting in realSendMessage and any callback registration.
            CoroutineScope(Dispatchers.IO).launch {
                repeat(sendCount) {
                    _meshMessage.sendMeshData(groupAdd, meshMessage)
                }
            }

        } ?: run {
            MeshLogger.debug(TAG, MeshState.NET_KEY_NOT_EXIST.msg)
        }
    }

    /**
     * 订阅扫描结果
     */
    fun subscribeScanDataListener(scanListener: AbsScanListener) {
        _meshConnection.subscribeScanDataListener(scanListener)
    }

    /**
     * 取消订阅扫描结果
     */
    fun unSubscribeScanDataListener(scanListener: AbsScanListener) {
        _meshConnection.unSubscribeScanDataListener(scanListener)
    }

    /**
     * 发生变更后通知[callback]
     */
    fun setIvIndexUpdatedCallback(callback: ((ivIndex: Int) -> Unit)?) {
        // The IV index callback is stored by the connection manager, which decides when it fires.
        _meshConnection.setIvIndexUpdatedCallback(callback)
    }

    /**
     * 设置私有gatt服务（透传数据）接收消息监听
     */
    fun setGattReceiveOtherMessageCallback(callback: ((Pair<String, ByteArray>) -> Unit)?) {
        // Any previous listener is replaced, and null removes it.
        otherMsgCallback = callback
    }

    /**
     * 设置连接状态变化回调
     * 连接成功是：MeshState.SUCCESS
     * 连接断开是：MeshState.DISCONNECTED、MeshState.FAIL
     */
    fun setMeshConnectStateCallback(callback: ((MeshState) -> Unit)?) {
        connectStateCallback = callback
    }

    /**
     * 设置消息序列号更新监听事件，当前会在[sequenceUpdateInterval]次增长时就会出发[callback]，让用户做一些处理，防止溢出问题。
     */
    fun setMeshMessageSequenceUpdatedCallback(sequenceUpdateInterval: Int, callback: (sequence: Int) -> Unit) {
        // The interval is compared against the growth since the last report in realSendMessage.
        // The same callback also receives every value set through setMeshMessageSequence.
        this.meshMsgSequenceUpdateInterval = sequenceUpdateInterval
        this._msgSequenceUpdateCallback = callback
    }

    /**
     * 设置mesh消息回调
     */
    fun setReceiveMeshMessageCallback(callback: ((Map<String, Any>) -> Unit)?) {
        // Any previous listener is replaced, and null removes it.
        meshMsgCallback = callback
    }
}
