/*
 * Manages a single BLE lamp link. Scanning collects advertisements whose advertised name starts
 * with the prefix. Connecting opens GATT, discovers the fff0 service, keeps the fff4
 * characteristic and enables its notifications, and writing sends frames that wait for the write
 * acknowledgement. Each asynchronous GATT step is bridged by a CompletableDeferred field created
 * before the request; gattCallback completes or fails it, and withTimeout bounds the wait.
 * disconnect is the shared cleanup: it stops any active scan, closes GATT, fails every pending
 * deferred and reports the state change. write only works after connect has finished and set
 * connected.
 */
package com.drateto.app.lamp

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.location.LocationManager
import android.os.Build
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * LED 车灯 BLE 管理：扫描（仅名称前缀 LEDLAMP）、GATT 连接、写 fff4、收 notify。
 *
 * GATT 回调通过 CompletableDeferred 包装成挂起调用，超时用 withTimeout。
 */
@SuppressLint("MissingPermission")
class LampBleManager(
    context: Context,
    /** 调试日志回调。 */
    private val onLog: (String) -> Unit,
    /** 连接态变化回调。 */
    private val onConnectionChange: (Boolean, String?) -> Unit,
    /** 收到反馈帧回调（hex 字符串）。 */
    private val onFeedback: (String) -> Unit,
) {
    /**
     * Only the application context is kept for system services and connectGatt; the constructor's
     * context parameter is not stored as a property.
     */
    private val appContext = context.applicationContext
    private val bluetoothManager = appContext.getSystemService(BluetoothManager::class.java)
    /**
     * A getter, so the adapter is looked up again on every access and is null when the
     * BluetoothManager service is unavailable.
     */
    private val adapter get() = bluetoothManager?.adapter

    /**
     * Non-null from connectGatt until disconnect or the unexpected-disconnect branch clears it;
     * connect's notify failure handling and disconnect's wasConnected both read it.
     */
    private var gatt: BluetoothGatt? = null
    private var lampCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Becomes true only at the very end of connect, after the characteristic is found; write
     * refuses to run while it is false.
     */
    private var connected = false
    private var connectedAddress: String? = null

    // 协程等待的 deferred（在 GATT 回调里 complete）
    private var connectDeferred: CompletableDeferred<Unit>? = null
    /**
     * Created in connect before connectGatt and completed by onServicesDiscovered.
     */
    private var servicesDeferred: CompletableDeferred<Unit>? = null
    /**
     * Replaced on every write call, so the wait always targets the most recent write's
     * acknowledgement.
     */
    private var writeDeferred: CompletableDeferred<Unit>? = null
    /**
     * Created in enableNotify just before the CCCD write and completed by onDescriptorWrite.
     */
    private var descriptorDeferred: CompletableDeferred<Unit>? = null

    val isBluetoothEnabled: Boolean get() = adapter?.isEnabled == true

    /** 定位服务是否开启（GPS 或网络定位任一开启即可）。 */
    private fun isLocationEnabled(): Boolean {
        // The safe cast yields null when the service is missing, which counts as location off.
        val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return false
        // Either provider being on is enough; both off returns false.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /** 字节转 hex，如 `A1 00 00 07`。 */
    private fun ByteArray.toHex(): String = joinToString(" ") { "%02X".format(Locale.US, it) }

    // ---------- 扫描 ----------
    data class LampHit(val address: String, val name: String?, val rssi: Int)

    /** 正在进行的扫描的停止操作，供 [disconnect] 提前停止扫描。 */
    @Volatile
    private var activeScanStop: (() -> Unit)? = null

    /**
     * 在 [timeoutMs] 内扫描，筛出名称以 LEDLAMP 开头的车灯，按 RSSI 从强到弱返回。
     *
     * [disconnect] 会提前停止正在进行的扫描。
     */
    suspend fun scan(timeoutMs: Long): List<LampHit> {
        // 先打全扫描环境，扫描结果异常（如始终 0 命中）时据此排查
        val blOn = adapter?.isEnabled == true
        // Used only in the log line; the checks below query the adapter and location again.
        val locOn = isLocationEnabled()
        onLog("扫描环境: Android=${Build.VERSION.SDK_INT} 蓝牙开=$blOn 定位开=$locOn 目标前缀=$NAME_PREFIX 上限=${timeoutMs}ms")
        // check throws IllegalStateException with the given message, ending the scan before
        // anything starts.
        check(adapter?.isEnabled == true) { "蓝牙未开启" }
        // Android 12 以下：扫描 BLE 需要系统定位开启
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !isLocationEnabled()) {
            // Only enforced below API 31 (S); on 12 and above, a scan proceeds with location off.
            error("系统定位未开启，Android 此版本扫描蓝牙需要打开定位")
        }
        // The scanner can be null, for example while the adapter is turning off, so this fails
        // fast instead.
        val scanner = adapter?.bluetoothLeScanner ?: error("BLE scanner unavailable")

        // Keyed by address, so repeated advertisements overwrite the entry with the latest RSSI: a
        // lamp seen at -55 and then -70 ends up as -70. Synchronized because scan callbacks may
        // run on a thread other than the suspended coroutine.
        val found = java.util.Collections.synchronizedMap(mutableMapOf<String, LampHit>())
        // 记录命中/跳过过的设备，避免同一台设备被反复刷屏
        val loggedSkips = java.util.Collections.synchronizedSet(mutableSetOf<String>())
        // Set.add returns true only the first time, so each address is logged once as a hit and
        // once at most as a skip.
        val loggedHits = java.util.Collections.synchronizedSet(mutableSetOf<String>())
        // Only ever completed exceptionally, so the wait below ends by scan failure, timeout or
        // cancellation, never by normal completion.
        val failed = CompletableDeferred<Unit>()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Results without a device or address are dropped silently.
                val addr = result.device?.address ?: return
                // 用广播自带的设备名，而不是系统对该 MAC 缓存的名字（result.device.name）
                val advName = result.scanRecord?.deviceName
                // A null advertised name or a case-different prefix such as "ledlamp" is treated
                // as a skip.
                if (advName != null && advName.startsWith(NAME_PREFIX)) {
                    found[addr] = LampHit(addr, advName, result.rssi)
                    if (loggedHits.add(addr)) onLog("命中车灯 $addr 名称=$advName RSSI=${result.rssi}")
                } else if (loggedSkips.add(addr)) {
                    // 广播名 = 设备此刻广播的；缓存名 = 系统对该 MAC 记录的名字
                    onLog("跳过 $addr 广播名=${advName ?: "(无)"} 缓存名=${result.device?.name ?: "(无)"} —— 非 $NAME_PREFIX 前缀")
                }
            }

            // The error code is only logged and wrapped; the scan is stopped by the finally block
            // in scan.
            override fun onScanFailed(errorCode: Int) {
                onLog("扫描失败 errorCode=$errorCode")
                failed.completeExceptionally(IllegalStateException("BLE scan failed: $errorCode"))
            }
        }

        // 不按名过滤，统统收广播，按广播体的真实设备名筛 LEDLAMP 前缀。
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .build()
        // 不传 filter（null）：交给回调按真实设备名软件过滤

        scanner.startScan(null, settings, callback)
        // 保存停止扫描的操作，供 disconnect() 提前调用
        activeScanStop = {
            try { scanner.stopScan(callback) } catch (e: Throwable) { onLog("提前停止扫描失败: ${e.message}") }
        }
        // withTimeoutOrNull turns the timeout into a normal null result, while a scan failure or
        // cancellation propagates out after the finally block runs.
        try {
            // 协程被取消时在此处抛 CancellationException；系统拒绝扫描时抛 onScanFailed 的错误
            withTimeoutOrNull(timeoutMs) { failed.await() }
        } finally {
            // Stops the scan on every exit path; clearing the field keeps disconnect from stopping
            // it a second time.
            activeScanStop?.invoke()
            activeScanStop = null
        }
        // Iterating a synchronizedMap view requires holding its lock. Sorting is strongest first:
        // RSSIs -75, -48, -60 come back as -48, -60, -75.
        val hits = synchronized(found) { found.values.sortedByDescending { it.rssi } }
        onLog("扫描结束: 命中 ${hits.size} 台车灯")
        return hits
    }

    // ---------- 连接 ----------
    fun isConnected(): Boolean = connected

    /**
     * Runs connection, service discovery, characteristic lookup and notify setup in order; any
     * fatal step calls disconnect and rethrows, leaving connected false.
     */
    suspend fun connect(address: String) {
        check(adapter?.isEnabled == true) { "蓝牙未开启" }
        // Closes any previous GATT, fails its pending deferreds and stops an active scan before
        // the new attempt.
        disconnect() // 先清理旧连接
        val device = adapter?.getRemoteDevice(address)
            ?: error("无效地址: $address")
        onLog("① 开始连接 $address")

        // Both deferreds exist before connectGatt, so callbacks that fire immediately have
        // something to complete.
        connectDeferred = CompletableDeferred()
        servicesDeferred = CompletableDeferred()

        // autoConnect=false requests a direct connection, and TRANSPORT_LE forces the LE
        // transport.
        gatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
            ?: error("connectGatt 返回 null")

        try {
            // One 15 s budget covers both link-up and service discovery combined, not each
            // separately.
            withTimeout(CONNECT_TIMEOUT_MS) {
                connectDeferred?.await()
                onLog("② 已建链，开始发现服务")
                // Discovery is requested only after the callback reports STATE_CONNECTED.
                gatt?.discoverServices()
                servicesDeferred?.await()
            }
        } catch (e: Exception) {
            onLog("连接失败: ${e.message}")
            disconnect()
            throw e
        }

        // If the link dropped meanwhile, gatt is null, the service is null and the attempt fails
        // as not found.
        val service = gatt?.getService(SERVICE_UUID)
        if (service == null) {
            onLog("③ 未找到服务 $SERVICE_UUID")
            disconnect()
            error("未找到车灯服务")
        }
        val ch = service.getCharacteristic(CHAR_UUID)
        if (ch == null) {
            onLog("③ 未找到特征 $CHAR_UUID（这盏灯可能不是本协议的灯）")
            disconnect()
            error("未找到车灯特征 fff4")
        }
        // Stored before notify setup so write can use it once connected becomes true.
        lampCharacteristic = ch
        onLog("③ 已找到 fff4 特征 properties=${ch.properties}")

        // 开 notify（收厂商反馈）。链路已断（gatt 已被清掉）或协程被取消时连接失败；
        // 链路仍在时 notify 失败或超时只记日志。
        runCatching { enableNotify(ch) }
            .onSuccess { onLog("④ notify 已使能") }
            .onFailure {
                // A null gatt means the link dropped while notify was being enabled. Plain
                // cancellation is also fatal, but TimeoutCancellationException is a
                // CancellationException subtype and is excluded explicitly, so a 5 s CCCD timeout
                // on a live link is only logged.
                if (gatt == null || (it is CancellationException && it !is TimeoutCancellationException)) {
                    disconnect()
                    throw it
                }
                onLog("④ notify 使能失败（仍可发指令，但收不到反馈）: ${it.message}")
            }

        // Set only here, after all fatal steps have passed.
        connected = true
        connectedAddress = address
        onConnectionChange(true, address)
        onLog("连接完成 $address")
    }

    private suspend fun enableNotify(ch: BluetoothGattCharacteristic) {
        // A missing CCCD throws here; connect treats it as non-fatal while gatt is still set.
        val cccd = ch.getDescriptor(CCCD_UUID) ?: error("无 CCCD 描述符")
        // This only enables local delivery; writing the CCCD is what asks the lamp to send
        // notifications.
        gatt?.setCharacteristicNotification(ch, true)
        descriptorDeferred = CompletableDeferred()
        // API 33+ passes the value directly; older versions set it on the descriptor object first
        // and then write it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt?.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        } else {
            @Suppress("DEPRECATION")
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            @Suppress("DEPRECATION")
            gatt?.writeDescriptor(cccd)
        }
        // A failure or the 5 s timeout propagates to connect(), which logs it and still finishes
        // the connection while the link is up.
        withTimeout(WRITE_TIMEOUT_MS) { descriptorDeferred?.await() }
    }

    // ---------- 写指令 ----------
    /** 写入一条指令帧。用带回执的默认写类型（WRITE_TYPE_DEFAULT），等待 onCharacteristicWrite 回执。 */
    suspend fun write(bytes: ByteArray) {
        // Fails before touching GATT, so no deferred is created when not connected.
        if (!connected) error("车灯未连接")
        val ch = lampCharacteristic ?: error("车灯特征不可用")
        onLog("发送 ${bytes.toHex()}")
        // Created before the write request so an early onCharacteristicWrite is not missed.
        writeDeferred = CompletableDeferred()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt?.writeCharacteristic(ch, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        } else {
            @Suppress("DEPRECATION")
            ch.value = bytes
            // The write type is stored on the characteristic, so it must be set before the legacy
            // writeCharacteristic call.
            ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            @Suppress("DEPRECATION")
            gatt?.writeCharacteristic(ch)
        }
        try {
            // Ends on a successful acknowledgement, a failed status, disconnect's "已断开" failure,
            // or the 5 s timeout.
            withTimeout(WRITE_TIMEOUT_MS) { writeDeferred?.await() }
        } catch (e: Exception) {
            onLog("发送失败(写超时) ${bytes.toHex()}: ${e.message}") // 超时/断连时记录后再抛出
            throw e
        }
    }

    // ---------- 断开 ----------
    fun disconnect() {
        // 提前停止正在进行的扫描
        activeScanStop?.let {
            // Stops the scan; scan's own finally then sees a null field and skips a second stop.
            it()
            activeScanStop = null
            onLog("已提前停止扫描（离开页面）")
        }
        // A non-null gatt counts too, so an attempt that had not finished still reports a
        // disconnect to onConnectionChange.
        val wasConnected = connected || gatt != null
        connected = false
        lampCharacteristic = null
        // Exceptions from disconnect or close are swallowed so that the cleanup below always runs.
        runCatching {
            gatt?.disconnect()
            gatt?.close()
        }
        gatt = null
        // Only unfinished waits are failed, so coroutines still awaiting resume with
        // IllegalStateException instead of hanging until timeout.
        connectDeferred?.takeIf { !it.isCompleted }
            ?.completeExceptionally(IllegalStateException("已断开"))
        servicesDeferred?.takeIf { !it.isCompleted }
            ?.completeExceptionally(IllegalStateException("已断开"))
        writeDeferred?.takeIf { !it.isCompleted }
            ?.completeExceptionally(IllegalStateException("已断开"))
        descriptorDeferred?.takeIf { !it.isCompleted }
            ?.completeExceptionally(IllegalStateException("已断开"))
        if (wasConnected) {
            onLog("已断开 ${connectedAddress.orEmpty()}")
            onConnectionChange(false, connectedAddress)
        }
        connectedAddress = null
    }

    // ---------- GATT 回调 ----------
    private val gattCallback = object : BluetoothGattCallback() {
        // Handles link-up, a drop during link setup, a drop after full connection, and a drop
        // during discovery or notify setup.
        override fun onConnectionStateChange(g: BluetoothGatt?, status: Int, newState: Int) {
            onLog("GATT 状态变化 status=$status newState=$newState")
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // complete has no effect if the deferred is already finished, so duplicate
                // connected events are harmless.
                connectDeferred?.complete(Unit)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // 建链过程中的断开：让 connect() 的等待立刻失败，不必等到超时
                val deferred = connectDeferred
                // connectDeferred stays set after success, so once the link is up this branch is
                // skipped because isCompleted is true.
                if (deferred != null && !deferred.isCompleted) {
                    deferred.completeExceptionally(IllegalStateException("建链被断开 status=$status"))
                } else if (connected) {
                    // 主动 disconnect 已置 connected=false；走到这里是已连上后的意外断开
                    onLog("意外断开 status=$status")
                    // Clears state directly instead of calling disconnect, which would otherwise
                    // see connected and report the change itself.
                    connected = false
                    lampCharacteristic = null
                    runCatching { gatt?.close() }
                    gatt = null
                    onConnectionChange(false, connectedAddress)
                    connectedAddress = null
                } else if (gatt != null) {
                    // 建链后、连接完成前（发现服务/开 notify）断开：让等待立刻失败并关闭 GATT
                    disconnect()
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt?, status: Int) {
            // Any non-success status fails discovery, and connect's catch then disconnects.
            if (status == BluetoothGatt.GATT_SUCCESS) servicesDeferred?.complete(Unit)
            else servicesDeferred?.completeExceptionally(IllegalStateException("发现服务失败 status=$status"))
        }

        override fun onDescriptorWrite(g: BluetoothGatt?, d: BluetoothGattDescriptor?, status: Int) {
            // A failed status surfaces in connect as a non-fatal notify failure while the link is
            // up.
            if (status == BluetoothGatt.GATT_SUCCESS) descriptorDeferred?.complete(Unit)
            else descriptorDeferred?.completeExceptionally(IllegalStateException("写 CCCD 失败 status=$status"))
        }

        override fun onCharacteristicWrite(g: BluetoothGatt?, ch: BluetoothGattCharacteristic?, status: Int) {
            // Completes whichever deferred the latest write installed.
            if (status == BluetoothGatt.GATT_SUCCESS) writeDeferred?.complete(Unit)
            else writeDeferred?.completeExceptionally(IllegalStateException("写入失败 status=$status"))
        }

        // Android 13+ 新回调（带 value 参数）
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) {
            // On API 33+ the value arrives as a parameter instead of being read from the
            // characteristic.
            handleNotify(value)
        }

        // Android 12 及以下兼容回调
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt?, ch: BluetoothGattCharacteristic?) {
            // The legacy path reads the characteristic's stored value; a null value is ignored.
            ch?.value?.let { handleNotify(it) }
        }
    }

    /**
     * The same hex text goes to the log and to the listener: bytes 0xA1 0x00 become "A1 00".
     */
    private fun handleNotify(value: ByteArray) {
        onLog("收到反馈 ${value.toHex()}")
        onFeedback(value.toHex())
    }

    /**
     * The UUIDs are the 16-bit IDs fff0, fff4 and 2902 expanded with the Bluetooth base UUID; 2902
     * is the standard Client Characteristic Configuration descriptor. WRITE_TIMEOUT_MS also bounds
     * the CCCD write in enableNotify.
     */
    companion object {
        /** 扫描筛选：名称前缀，按广播名匹配。 */
        const val NAME_PREFIX = "LEDLAMP"

        /** 车灯服务 UUID。 */
        val SERVICE_UUID: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        /** 车灯写/通知特征 UUID（fff4）。 */
        val CHAR_UUID: UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb")

        /** 通用 CCCD 描述符 UUID（写这个开 notify）。 */
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** 连接超时上限（建链 + 发现服务）。 */
        const val CONNECT_TIMEOUT_MS = 15_000L

        /** 单次写回执等待超时：超时即抛错。 */
        const val WRITE_TIMEOUT_MS = 5_000L
    }
}
