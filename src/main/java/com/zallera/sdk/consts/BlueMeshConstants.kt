package com.zallera.sdk.consts

/**
 * Process-wide singleton, so every caller shares and can overwrite currentNetworkKey.
 */
object BlueMeshConstants {
    // Current network key, empty until set
    var currentNetworkKey: String = ""
    
    // Permission request code for runtime permission handling
    const val PERMISSION_REQUEST_CODE = 100061
}
