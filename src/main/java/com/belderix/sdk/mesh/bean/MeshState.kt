/*
 * MeshState lists the outcomes the SDK reports: SUCCESS is 0, FAIL is -1, and the others take
 * codes 1 to 21 in declaration order, each with a readable message. Callbacks receive one of them,
 * as the first argument of a MeshMsgCallback or alone. The examples print it through toString,
 * which gives the constant's name, such as "startPairByNoOOB: SUCCESS", not its message.
 */
package com.belderix.sdk.mesh.bean

/**
 * Result of an SDK call or of a message exchange: a numeric code and a readable message.
 */
enum class MeshState(val code: Int, val msg: String) {
    SUCCESS(0, "success"),
    FAIL(-1, "fail"),
    NOT_INIT(1, "mesh is not initialized"),
    PARAMETER_EMPTY(2, "parameter is empty"),
    TIME_OUT(3, "time out"),
    DISCONNECTED(4, "disconnected"),
    DEVICE_NOT_SUPPORTED(5, "device is not supported"),
    UUID_EMPTY(6, "uuid is empty"),
    NET_KEY_EXIST(7, "network key already exists"),
    NET_KEY_NOT_EXIST(8, "network key does not exist"),
    APP_KEY_EXIST(9, "application key already exists"),
    APP_KEY_NOT_EXIST(10, "application key does not exist"),
    NODE_NOT_EXIST(11, "node does not exist"),
    ELEMENT_NOT_EXIST(12, "element does not exist"),
    MODEL_NOT_EXIST(13, "model does not exist"),
    MODEL_NOT_BOUND_APP_KEY(14, "model is not bound to an application key"),
    PROVISIONING_UNICAST_ADDRESS_INVALID(15, "unicast address is invalid"),
    PROVISIONING_UNICAST_ADDRESS_USED(16, "unicast address is already used"),
    PROVISIONING_UNICAST_ADDRESS_IS_NULL(17, "unicast address is not set"),
    /**
     * The four PROVISIONING_*_RECEIVED and WAITING states report steps of a provisioning exchange
     * rather than its end.
     */
    PROVISIONING_CAPABILITIES_RECEIVED(18, "provisioning capabilities received"),
    PROVISIONING_AUTHENTICATION_INPUT_WAITING(19, "waiting for authentication input"),
    PROVISIONING_CONFIRMATION_RECEIVED(20, "provisioning confirmation received"),
    PROVISIONING_RANDOM_RECEIVED(21, "provisioning random received")
}
