/*
 * BluetoothTest checks the app's and the SDK's Bluetooth paths. A first startScan reports a
 * disabled adapter. Then the Bluetooth and location permissions are asked in that order, one grant
 * at a time. Finally a scan connects a proxy of the imported network and reports its drop. The
 * last test uses MXMesh directly: scan listeners by type, a proxy link to a chosen device, and
 * disconnecting it.
 */
package com.zallera.sdk

import com.belderix.sdk.mesh.MXMesh
import com.belderix.sdk.mesh.bean.ExtendedBluetoothDevice
import com.belderix.sdk.mesh.callback.scan.AbsScanListener
import com.belderix.sdk.mesh.callback.scan.ScanListenerType
import com.belderix.sdk.mesh.callback.scan.ScanProxyListener
import com.zallera.example.AppHost
import meshdevice.Air
import meshdevice.MeshDevice
import meshdevice.MeshGattShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Permissions, scanning and the proxy link. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MeshGattShadow::class])
class BluetoothTest {
    private val app = AppFixture()

    @Test
    fun startScanAsksForBluetoothThenLocationAndReportsTheAnswers() {
        app.importNetwork()
        // With the adapter off, startScan fails before any permission is asked.
        assertEquals(listOf("error startScan: BLUETOOTH_DISABLED 请打开蓝牙"), app.after("call startScan"))
        app.run("bluetooth on")
        assertEquals(listOf("error startScan: BLUETOOTH_PERMISSION_REQUEST 未授权蓝牙扫描权限", "dart mesh_permission_channel: onPermissionsDenied"),
            app.after("call startScan", "deny"))
        assertEquals(AppHost.BLUETOOTH.toList(), shadowOf(app.host.activity).lastRequestedPermission.requestedPermissions.toList())
        // Each startScan asks for the next missing set. After the Bluetooth grant it asks for
        // location, and only after both grants does it start the scan.
        assertEquals(listOf("error startScan: BLUETOOTH_PERMISSION_REQUEST 未授权蓝牙扫描权限", "dart mesh_permission_channel: onPermissionsGranted",
            "error startScan: LOCATION_PERMISSION_REQUEST 需要请求位置权限", "dart mesh_permission_channel: onPermissionsGranted",
            "result startScan: Scan started successfully."), app.after("call startScan", "grant", "call startScan", "grant", "call startScan"))
        assertEquals(AppHost.LOCATION.toList(), shadowOf(app.host.activity).lastRequestedPermission.requestedPermissions.toList())
        val from = app.lines.size
        // An empty result array, as a cancelled dialog gives, is reported to Dart as a denial.
        app.host.activity.onRequestPermissionsResult(100061, AppHost.LOCATION, IntArray(0))
        assertEquals("a cancelled request grants nothing", listOf("dart mesh_permission_channel: onPermissionsDenied"), app.lines.drop(from))
    }

    @Test
    fun theProxyOfTheImportedNetworkIsConnectedAndItsDropReported() {
        app.importNetwork()
        // The stranger shares unicast address 2 but has another network key, and it never gets a
        // link.
        app.connect("device stranger mac=AA:BB:CC:DD:EE:09 unicast=2 net=00112233445566778899AABBCCDDEEFF")
        assertTrue(app.lines.contains("event connectStatus: success"))
        assertTrue(MXMesh.isConnected())
        assertEquals(null, app.device("stranger").gatt)
        // Either A or B may hold the link, depending on which was found first. Dropping it prints
        // the device's line and a DISCONNECTED event.
        val proxy = listOf("A", "B").first { app.device(it).gatt != null }
        assertEquals(listOf("device $proxy: link dropped", "event connectStatus: DISCONNECTED"), app.after("drop $proxy", "wait 100"))
        assertFalse(MXMesh.isConnected())
    }

    @Test
    fun linksOfTheSdk() {
        app.importNetwork()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*AppHost.BLUETOOTH, *AppHost.LOCATION)
        // The proxy scan is started before Bluetooth is on, and it still reports A once Bluetooth
        // is turned on and A is put in range.
        shadowOf(Air.adapter).setBleScanAlwaysAvailable(false)
        MXMesh.startScanProxy()
        app.run("wait 200", "bluetooth on", "device A mac=$MAC_A unicast=2 net=$NET", "device C mac=AA:BB:CC:DD:EE:0C kind=other")
        val found = mutableSetOf<String>()
        val proxies = object : ScanProxyListener() {
            override fun onResult(extendedBluetoothDevice: ExtendedBluetoothDevice) {
                found += "proxy " + extendedBluetoothDevice.getAddress()
            }
        }
        val others = object : AbsScanListener(ScanListenerType.OTHER) {
            override fun onResult(extendedBluetoothDevice: ExtendedBluetoothDevice) {
                found += "other " + extendedBluetoothDevice.getAddress()
            }
        }
        MXMesh.subscribeScanDataListener(proxies)
        MXMesh.subscribeScanDataListener(others)
        // One scan with PASS_THROUGH feeds both listeners: A as a proxy, and C, of kind other, as
        // an other device.
        MXMesh.startScan(listOf(MeshDevice.PASS_THROUGH))
        app.run("wait 300")
        assertEquals(setOf("proxy $MAC_A", "other AA:BB:CC:DD:EE:0C"), found)
        MXMesh.unSubscribeScanDataListener(others)
        found.clear()
        MXMesh.startScanProxy()
        app.run("wait 300")
        assertEquals(setOf("proxy $MAC_A"), found)
        MXMesh.stopScan()
        MXMesh.connectProxy(app.device("A").bluetoothDevice)
        app.run("wait 1000")
        assertTrue(MXMesh.isConnected())
        // disConnect with no uuid drops the proxy link; device A's gatt is then null.
        MXMesh.disConnect()
        assertFalse(MXMesh.isConnected())
        assertEquals(null, app.device("A").gatt)
    }
}
