/*
 * Flutter host activity. It adds the mesh SDK plugin and handles "backDesktop" by replying true
 * and sending the task to the background. It reports the outcome of the SDK's permission request
 * to Dart as onPermissionsGranted or onPermissionsDenied on "mesh_permission_channel".
 * onRequestPermissionsResult reads the lateinit engine, so configureFlutterEngine must have run
 * first.
 */
package com.zallera.appcar

import android.content.pm.PackageManager
import android.util.Log
import com.zallera.sdk.PerfectMeshSdkPlugin
import com.zallera.sdk.consts.BlueMeshConstants
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity: FlutterActivity() {
    private lateinit var flutterEngine: FlutterEngine;
    private val CHANNEL = "android/back/desktop"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(PerfectMeshSdkPlugin())
        Log.d("MainActivity", "Registered plugins: ${flutterEngine.plugins}")
        // Kept so that later permission callbacks can reach Dart.
        this.flutterEngine = flutterEngine
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger,CHANNEL).setMethodCallHandler{
            call, result ->
            kotlin.run {
                if (call.method == "backDesktop") {
                    result.success(true)
                    // With false, the task moves back only if this activity is the root of its
                    // task.
                    moveTaskToBack(false)
                };
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.d("MainActivity", "onRequestPermissionsResult plugins: $requestCode $permissions")
        // Other request codes get only the super call.
        if (requestCode == BlueMeshConstants.PERMISSION_REQUEST_CODE) {
            // One denial makes the whole request denied, and so does an empty grantResults array
            // (the request was cancelled).
            var allPermissionsGranted = grantResults.isNotEmpty();
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
            if (allPermissionsGranted) {
                // A new channel object is built for each call; the same name reaches the same Dart
                // handler.
                MethodChannel(flutterEngine.dartExecutor.binaryMessenger,"mesh_permission_channel").invokeMethod("onPermissionsGranted",null);
            } else {
                MethodChannel(flutterEngine.dartExecutor.binaryMessenger,"mesh_permission_channel").invokeMethod("onPermissionsDenied",null);
            }
        }
    }
}
