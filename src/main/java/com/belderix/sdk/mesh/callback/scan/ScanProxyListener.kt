package com.belderix.sdk.mesh.callback.scan

/**
 * Takes proxy nodes of the loaded network.
 */
abstract class ScanProxyListener : AbsScanListener(ScanListenerType.PROXY)
