/*
 * Wraps the MXMesh library for a set of device commands. Each command builds a list of (attribute
 * type, value) hex pairs. sendTargetDeviceMessage joins them through combineAttTypeAndAttValue,
 * which writes each type byte-reversed and appends its value unchanged. It then resolves the
 * device to a node UUID and passes the string to MXMesh.sendDeviceMessage, and replies reach the
 * caller's callback as maps. messageTranscoding turns such a map into named values, but only once
 * ilopWithAttrJson has been assigned. Node lookups scan MXMesh.getAllNode() and compare a six-byte
 * address cut from each UUID with the colon-free MAC.
 */
package com.zallera.sdk

import android.text.TextUtils
import android.util.Log
import com.belderix.sdk.mesh.MXMesh
import com.belderix.sdk.mesh.bean.MeshState
import com.belderix.sdk.mesh.util.MeshMessageUtil
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode
import no.nordicsemi.android.mesh.utils.MeshParserUtils
import org.json.JSONArray
import org.json.JSONObject

object MeshSDK {


    /**
     * These type codes are written in forward order here, and combineAttTypeAndAttValue reverses
     * them, so "000D" goes out as "0D00".
     */
    const val ATTR_TYPE_GROUP_ADD = "000D"   //添加⻋位组
    const val ATTR_TYPE_GROUP_DEL = "000E"  //删除⻋位组
    const val ATTR_TYPE_GROUP_RESET = "000F"   //重置组关系信息

    private const val TAG = "MeshSDK"

    /**
     * Swaps the two bytes of a four-character hex string so a little-endian 16-bit value parses
     * with toInt(16), e.g. "1027" becomes "2710", which is 10000. Any other length is returned as
     * given and parsed in its sent order.
     */
    private fun smallToBig(hexString: String):String{
        var result = hexString;
        if(hexString.length == 4){
            result = hexString.substring(2) + hexString.substring(0,2)
        }
        return result
    }

    /**
     * messageTranscoding reads this mapping. Each key is an attribute name from a reply map, and
     * its "iLop_property" entry is a string, an object or an array that names and slices the
     * value. It stays null until the caller assigns it.
     */
    var ilopWithAttrJson : JSONObject? = null
    /**
     *  发送wifi信息
     */
    fun sendWifi(mac: String, wifiSSId: String, wifiKey: String, mapCallback: ((MeshState, Map<String, Any>?) -> Unit)? = null
    ) {
        // toByteArray encodes as UTF-8, so a non-ASCII SSID takes several bytes per character.
        val bytes = wifiSSId.toByteArray()
        //要用00补齐
        val str = MeshParserUtils.bytesToHex(bytes, false) + "00" + MeshParserUtils.bytesToHex(wifiKey.toByteArray(), false) + "00"
        val params = listOf(Pair("1100", str))
        // A fresh transaction id is taken, and any callback held under that id for this MAC is
        // removed before the send.
        val msgId = MeshMessageUtil.nextMeshMessageTid
        MeshMessageUtil.removeMessageCallback(msgId, mac)

        // Unlike most commands here, this one turns on timeout and retry with a 2000 ms wait and
        // supplies its own msgId.
        sendTargetDeviceMessage(
            mac, 0, "12",
            params, mapCallback, true, true, 2000L, msgId
        )
    }
    /**
     * 获取设备的四元组
     */
    fun getDeviceQuadruples(
        mac: String, callback: ((MeshState, result: Map<String, Any>?) -> Unit)? = null
    ) {
        //获取四元组
        val params = listOf(Pair("0003", null))
        // Timeout and retry stay off here, so only the callback reports a reply.
        sendTargetDeviceMessage(mac, 0, "10", params, callback)
    }

    /**
     * Reads the payload as UTF-8 text. With no space, the whole text, even an empty one, is stored
     * as "dn". Otherwise the first five space-separated tokens fill pk, ps, dn, ds and pid in that
     * order, and later tokens are ignored. For example, "a b c" gives pk=a, ps=b, dn=c. Keys
     * already in map are overwritten.
     */
    fun decodeDevicePrimaryInfo(parameter: ByteArray, map: MutableMap<String, String>) {
        val result = String(parameter,Charsets.UTF_8);
        val split = result.split(" ")
        if(split.size == 1){
            map["dn"] = result
        }
        else{
            split.forEachIndexed { i, s ->
                when (i) {
                    0 -> {
                        map["pk"] = s
                    }
                    1 -> {
                        map["ps"] = s
                    }
                    2 -> {
                        map["dn"] = s

                    }
                    3 -> {
                        map["ds"] = s

                    }
                    4 -> {
                        map["pid"] = s

                    }
                }
            }
        }
    }




    /**
     * 获取设备的主要信息
     */
    fun decodeDevicePrimaryInfoAndFeedback(parameter: ByteArray, map: HashMap<String, Any>) {
        // A payload shorter than 40 bytes leaves the map untouched. Scanning starts at index 2, so
        // the first two bytes are never read; offset marks where the current field starts and word
        // counts the fields stored.
        if (parameter.size >= 40) {
            var offset=2;
            var word=0;
            for (i in 2 until parameter.size) {
                // A field ends at a space or at the last byte. For example, with "ab cd" starting
                // at index 2, the space at i=4 gives len 2 ("ab") and offset 5, and the last byte
                // at i=6 gives len 6+1-5=2 ("cd").
                if (parameter[i] == ' '.code.toByte() || i == parameter.size - 1) {
                    // Once five fields are stored, the loop keeps scanning but writes nothing
                    // more.
                    if (word !in 0..4) {
                        continue;
                    }
                    // The last field runs to the end when no separator closes it.
                    val len = if (parameter[i] == ' '.code.toByte()) i - offset else i + 1 - offset
                    val fieldBytes = ByteArray(len)
                    System.arraycopy(parameter, offset, fieldBytes, 0, len)
                    val value = String(fieldBytes, Charsets.UTF_8)
                    if(word == 0){
                        map["pk"]=value;
                    }
                    else if(word == 1){
                        map["ps"]=value;
                    }
                    else if(word == 2){
                        map["dn"]=value;
                    }
                    else if(word == 3){
                        map["ds"]=value;
                    }
                    else{
                        map["pid"]=value;
                    }
                    // Moving offset past the separator makes the next field start after the space.
                    word++;
                    offset=i+1;
                }
            }
        }
    }

    /**
     * Walks the attribute names in the mapping and decodes only those also present in meshResult,
     * whose values must be ByteArray. The result keeps the mapping's key order, and names missing
     * from meshResult are skipped.
     */
    fun messageTranscoding(meshResult : Map<String, Any>): Map<String, Any>? {
        val ilop = ilopWithAttrJson
        if(ilop == null){
            Log.e(TAG,"物模型等关系未配置")
            return null
        }
        val map = linkedMapOf<String, Any>()
        ilop.keys().forEach {
            if(!meshResult.containsKey(it))
                return@forEach
            if(ilop.getJSONObject(it).has("iLop_property")){
                // In string form, the whole attribute value becomes one integer under that
                // property name after the two-byte swap.
                if(ilop.getJSONObject(it)["iLop_property"] is String){
                    val hexString = MeshParserUtils.bytesToHex(meshResult[it] as ByteArray, false)
                    map[ilop.getJSONObject(it)["iLop_property"] as String] = smallToBig(hexString).toInt(16)
                }

                else if(ilop.getJSONObject(it)["iLop_property"] is JSONObject){
                    (ilop.getJSONObject(it)["iLop_property"] as JSONObject).keys().forEach {subKey->
                        if((ilop.getJSONObject(it)["iLop_property"] as JSONObject)[subKey] is String){
                            // In object form, each sub-key whose entry is a string takes the whole
                            // attribute value as a Long, after the same swap.
                            val hexString = MeshParserUtils.bytesToHex(meshResult[it] as ByteArray, false)
                            map[subKey] = smallToBig(hexString).toLong(16)
                        }
                      else if((ilop.getJSONObject(it)["iLop_property"] as JSONObject)[subKey] is JSONArray){
                            // When a sub-key holds an array, each item takes its value_length
                            // bytes in turn from the start of the value, and the results are
                            // grouped in a nested map under the sub-key. For example, lengths 1
                            // and 2 over bytes 05 10 27 give 5 and then "1027" swapped to 10000.
                            // copyOfRange throws if the lengths add up to more bytes than the
                            // value has.
                            val subValues = linkedMapOf<String, Any>()
                            var offset = 0
                            val array = (ilop.getJSONObject(it)["iLop_property"] as JSONObject).getJSONArray(subKey)
                            for (index in 0 until array.length()) {
                                val item = array.getJSONObject(index)
                                val key = item.getString("iLop_property")
                                val bytes = meshResult[it] as ByteArray
                                val valueLength: Int = item.getInt("value_length")
                                val value = bytes.copyOfRange(offset, offset+valueLength)
                                offset += valueLength
                                val hexString = MeshParserUtils.bytesToHex(value, false)
                                subValues[key] = smallToBig(hexString).toInt(16)
                            }
                            map[subKey] = subValues
                        }

                    }
                }
                else if(ilop.getJSONObject(it)["iLop_property"] is JSONArray){
                    // In array form the slicing is the same, but each piece goes straight into the
                    // result under the item's name. Items without iLop_property are skipped
                    // without consuming bytes.
                    var offset = 0
                    val array = ilop.getJSONObject(it).getJSONArray("iLop_property")
                    for (index in 0 until array.length()) {
                        val item = array.getJSONObject(index)
                        if(item.has("iLop_property")){
                            val key = item.getString("iLop_property")
                            val bytes = meshResult[it] as ByteArray
                            val valueLength: Int = item.getInt("value_length")
                            val value = bytes.copyOfRange(offset, offset+valueLength)
                            offset += valueLength
                            val hexString = MeshParserUtils.bytesToHex(value, false)
                            map[key] = smallToBig(hexString).toInt(16)
                        }
                    }
                }
            }
        }
        return map
    }


    /**
     * 获取设备版本信息
     */
    fun getDeviceVersion(
        mac: String, callback: ((MeshState, result: Map<String, Any>?) -> Unit)? = null
    ) {
        val params = listOf(Pair("0005", null))  //设备版本信息
        sendTargetDeviceMessage(mac, 0, "10", params, callback)
    }



    //设备重启
    fun rebootDevice(mac: String) {
        //设备重启
        val params = listOf(Pair("0006", null))
        // No callback is passed, so the caller is never told about a reply.
        sendTargetDeviceMessage(mac, 0, "12", params)
    }

    fun sendSyncMessage() {
        val value="0100010100";
        // Unlike the other commands, this one goes through sendGroupMessage to a fixed group
        // address with a fixed payload, not to one node.
        MXMesh.sendGroupMessage(53250, "15", value);
    }
    fun addDeviceToGroup(
        deviceIdentify: String,
        groupAddress: Int,
        isMaster: Int,
        callback: ((MeshState, result: Map<String, Any>?) -> Unit)? = null
    ) {
        // The value is "00", then the group address as four upper-case hex digits in forward
        // order, then "0" and isMaster. For example, group 0xC001 with isMaster 1 gives
        // "00C00101". An isMaster of 10 or more widens the field.
        val groupAddressHexStr = String.format("%04X", groupAddress)

        val value="00"+groupAddressHexStr+"0"+isMaster

        val params = listOf(Pair(ATTR_TYPE_GROUP_ADD, value))
        sendTargetDeviceMessage(
            deviceIdentify,
            0,
            "11",
            params,
            callback,
            true,
            true
        )
    }

    /** 删除设备的组关系 */
    fun delDeviceFromGroup(
        deviceIdentify: String,
        callback: ((MeshState, result: Map<String, Any>?) -> Unit)? = null
    ) {
        // Delete and reset both send the single byte 00 as their value, with timeout and retry on.
        val value="00"
        val params = listOf(Pair(ATTR_TYPE_GROUP_DEL, value))
        sendTargetDeviceMessage(
            deviceIdentify,
            0,
            "11",
            params,
            callback,
            true,
            true
        )
    }

    /** 重置设备的组关系配置 */
    fun resetDeviceGroupConfig(
        deviceIdentify: String,
        callback: ((MeshState, result: Map<String, Any>?) -> Unit)? = null
    ) {
        val value="00"
        val params = listOf(
            Pair(ATTR_TYPE_GROUP_RESET, value)
        )
        sendTargetDeviceMessage(
            deviceIdentify, 0, "11",
            params, callback, true, true
        )
    }

    /**
     * 通过设备地址或UUID获取设备节点
     */
    fun getNodeByIdentify(deviceIdentify: String): ProvisionedMeshNode? {
        // Matches a node by its full UUID, ignoring case, or by the address derived from its UUID
        // against the identifier with colons removed. It returns the first match, or null when
        // nothing matches or there are no nodes.
        val deviceMac = deviceIdentify.replace(":", "")
        val allNode: List<ProvisionedMeshNode> = MXMesh.getAllNode() ?: ArrayList()
        for (node in allNode) {
            val nodeUuid = node.uuid
            val addressId = getAddressIdByUUID(nodeUuid)
            if (nodeUuid.equals(deviceIdentify, true) || addressId.equals(
                    deviceMac, true
                )
            ) {
                return node
            }
        }
        return null
    }

    fun getAddressIdByUUID(uuid: String): String {
        return if (TextUtils.isEmpty(uuid)) {
            ""
        } else {
            // Bytes 7 to 12 of the dash-free UUID are taken and reversed. For example, bytes 01 02
            // 03 04 05 06 give "060504030201". A UUID shorter than 13 bytes makes arraycopy throw.
            val srcBytes = MeshParserUtils.toByteArray(uuid.replace("-", ""))
            val desBytes = ByteArray(6)
            System.arraycopy(srcBytes, 7, desBytes, 0, 6)
            desBytes.reverse()
            MeshParserUtils.bytesToHex(desBytes, false)
        }

    }

    /**
     * 发送消息给设备
     * deviceIdentify 设备地址或UUID
     * elementIndex 子模型index
     * opcode  发送的opcode
     * params 消息体参数
     * callback  目标设备给予回复时的回调
     */

    fun sendTargetDeviceMessage(
        deviceIdentify: String,
        elementIndex: Int,
        opcode: String,
        params: List<Pair<String, String?>>, callback: ((MeshState, result: Map<String, Any>?) -> Unit)? = null,
        timeout: Boolean = false,
        retry: Boolean = false,
        timeoutMillis: Long = 1500L,
        msgId: String? = null,
        networkKey: String? = null,
        isUseMeshMsgQueue: Boolean = true,
        isSegmentedMessage: Boolean = false
    ) {
        // When no node matches, the identifier itself is passed on as the target.
        val attrValue = combineAttTypeAndAttValue(params)
        MXMesh.sendDeviceMessage(
            getNodeByIdentify(deviceIdentify)?.uuid ?: deviceIdentify, elementIndex, opcode, attrValue, callback, timeout, retry,
            timeoutMillis, msgId, networkKey, isUseMeshMsgQueue, isSegmentedMessage);
    }


    /**
     * 根据参数，合并写入厂商消息的属性值字符串 并翻转排列
     */
    fun combineAttTypeAndAttValue(params: List<Pair<String, String?>>?): String {
        // Null or empty params give an empty string. For example, [("0003", null)] gives "0300",
        // and [("000D", "00C00101")] gives "0D0000C00101".
        val attrValue = StringBuilder()
        params?.let {
            for (i in it) {
                val attType = i.first //必须是正序的，不能手动翻转

                attrValue.append(stringReversedToLittleEndian(attType))
                attrValue.append(i.second ?: "")
            }
        }


        return attrValue.toString()
    }

    /**
     * 将一个字符串翻转并重新编排，例如1234=》3412
     */
    fun stringReversedToLittleEndian(str: String): String {
        // Only even lengths above 2 are reversed pair by pair, e.g. "123456" becomes "563412";
        // two-character and odd-length strings come back as given.
        var result = str
        if (str.length > 2 && str.length % 2 == 0) {
            // Appending "-" after every pair leaves an empty last piece after the split, and that
            // piece adds nothing when the pieces are joined.
            val text = str.replace("(.{2})".toRegex(), "$1-")
            val strArray = text.split("-".toRegex()).toTypedArray()
            var i = strArray.size - 1
            val sb = StringBuilder()
            while (i >= 0){
                sb.append(strArray[i--])
            }
            result = sb.toString()
        }
        return result
    }

    /**根据设备mac获取设备信息
     * @param mac 设备的mac
     */
    fun getNodeByMac(mac:String):ProvisionedMeshNode?{
        // Unlike getNodeByIdentify, this matches only by the derived address and never by the UUID
        // itself.
        val deviceMac = mac.replace(":","")
        MXMesh.getAllNode()?.forEach {
            if(getMacByUUID(it.uuid).equals(deviceMac,true)){
                return it
            }
        }
        return null
    }
    /**
     * 根据mac地址获取uuid
     */
    fun getUUIDByMac(mac:String):String?{
        // Returns the UUID of the first node whose derived address equals the colon-free MAC,
        // ignoring case, or null when none does.
        val deviceMac = mac.replace(":","")
        MXMesh.getAllNode()?.forEach {
            if(getMacByUUID(it.uuid).equals(deviceMac,true)){
                return it.uuid
            }
        }
        return null
    }

    /**
     * Uses the same derivation as getAddressIdByUUID: bytes 7 to 12 of the UUID, reversed.
     */
    fun getMacByUUID(uuid: String): String {
        return if (TextUtils.isEmpty(uuid)) {
            ""
        } else {
            val srcBytes = MeshParserUtils.toByteArray(uuid.replace("-", ""))
            val desBytes = ByteArray(6)
            System.arraycopy(srcBytes, 7, desBytes, 0, 6)
            desBytes.reverse()
            MeshParserUtils.bytesToHex(desBytes, false)
        }
    }

    /**
     *  设备的广播组关过滤
     */
    fun subscribeGroups() {
        // Adds the two given addresses to the proxy filter. Only success is logged, and every
        // other state is ignored.
        MXMesh.addProxyFilter(intArrayOf(0xd000,0xd003)) { state, map ->
            if (state == MeshState.SUCCESS) {
                Log.e(TAG, "subscribeGroups success");
            }
        }
    }
}
