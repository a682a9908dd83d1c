package com.belderix.sdk.mesh.callback.scan

/**
 * Which advertisements a scan listener takes: unprovisioned (1827), proxy (1828) or any other.
 */
enum class ScanListenerType { PROVISIONING, PROXY, OTHER }
