package com.belderix.sdk.mesh.mesh.data

/**
 * One GATT operation in a BleMeshManager request queue.
 */
interface IRequest
