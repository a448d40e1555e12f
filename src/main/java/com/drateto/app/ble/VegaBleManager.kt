/*
 * Drives one BLE link to a vehicle controller: scanning, opening a GATT client, discovering
 * services, negotiating the MTU, subscribing to the control characteristic, optional password
 * authentication, plain-text ECU commands, and a firmware update over a separate OTA
 * characteristic pair. Each asynchronous GATT operation becomes a suspend call through a
 * CompletableDeferred kept in a per-operation field, which the shared gattCallback completes or
 * fails. Notifications pass from that callback through dispatchNotify into two buffered channels,
 * or go to onStateChange for pushed ECU:STATE messages. Explicit disconnect() and link loss both
 * fail pending waits, close the client and report the change at most once.
 */
package com.drateto.app.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Build
import android.os.SystemClock
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/**
 * onLog receives diagnostic text. onConnectionChange gets true and the address after a full
 * handshake, and false and null when a reported connection ends. onOtaProgress gets percentages
 * from 0 to 100. onStateChange gets the trimmed ECU:STATE text pushed by the vehicle.
 */
class VegaBleManager(
    context: Context,
    private val onLog: (String) -> Unit,
    private val onConnectionChange: (Boolean, String?) -> Unit,
    private val onOtaProgress: (Int) -> Unit,
    private val onStateChange: (String) -> Unit = {},
) {
    // The application context is used for registerReceiver, system services and connectGatt, so
    // the receiver and the GATT client are tied to the application rather than to the caller's
    // context.
    private val appContext = context.applicationContext
    private val bluetoothManager = appContext.getSystemService(BluetoothManager::class.java)
    // This is looked up on every access rather than cached. It is null on hardware without
    // Bluetooth, and every caller treats that as off or not found.
    private val bluetoothAdapter: BluetoothAdapter?
        get() = bluetoothManager?.adapter

    /** 蓝牙适配器开关状态（开=true，关或无适配器=false）。 */
    val isBluetoothEnabled: Boolean
        get() = bluetoothAdapter?.isEnabled == true

    /** 系统蓝牙正在关闭或已关闭：清理连接并上报断开。 */
    private val adapterStateReceiver = object : BroadcastReceiver() {
        // Only the turning-off and off states act. disconnect() can run repeatedly: releaseGatt
        // returns early once gatt is null, and the report is sent only while connected is true.
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent == null || intent.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                onLog("系统蓝牙已关闭，清理连接")
                disconnect()
            }
        }
    }

    init {
        // 在整个对象生命周期内监听蓝牙开关。
        appContext.registerReceiver(
            adapterStateReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
        )
    }

    // This is the single live GATT client. connectGatt sets it and the STATE_CONNECTED callback
    // sets it again; releaseGatt clears it. Each operation reads it fresh, so calls made after a
    // disconnect fail with "gatt unavailable".
    private var gatt: BluetoothGatt? = null
    // resolveCharacteristics fills this during connect. The control characteristic is required,
    // while the two OTA ones stay null when none of their candidate UUIDs is found.
    private var controlCharacteristic: BluetoothGattCharacteristic? = null
    private var otaRxCharacteristic: BluetoothGattCharacteristic? = null
    private var otaNotifyCharacteristic: BluetoothGattCharacteristic? = null

    // dispatchNotify queues control replies and OTA responses here with trySend, which never
    // suspends the callback; if the buffer is full, the value is not enqueued. Readers drain stale
    // entries before a new exchange so that the reply they read belongs to the command just
    // written.
    private val controlNotifications = Channel<ByteArray>(Channel.BUFFERED)
    private val otaNotifications = Channel<ByteArray>(Channel.BUFFERED)

    // There is one pending-result slot per GATT operation kind. A helper stores a fresh deferred,
    // starts the operation and awaits it, and the callback completes it. Because each kind has one
    // slot, a second operation of the same kind started before the first finishes replaces the
    // first one's deferred.
    private var connectDeferred: CompletableDeferred<Unit>? = null
    private var servicesDeferred: CompletableDeferred<Unit>? = null
    private var mtuDeferred: CompletableDeferred<Int>? = null
    private var descriptorDeferred: CompletableDeferred<Unit>? = null
    private var writeDeferred: CompletableDeferred<Unit>? = null
    // Holds the MTU agreed with the peer. It starts at 23 and returns to 23 whenever the request
    // cannot start or the callback reports failure. It sets the size of each firmware data chunk.
    private var negotiatedMtu: Int = 23
    // Set just before the reboot frame is written, and cleared at the start and end of startOta.
    // While it is set, write failures and link loss complete the pending write successfully. It is
    // read inside the GATT callbacks.
    @Volatile private var rebootSent: Boolean = false

    // 调试：当前未关闭的 BluetoothGatt 数量。反复连断后持续增长说明 client 泄漏，
    // 会耗尽系统 GATT 资源并导致 133(GATT_ERROR)。
    private var gattOpenCount = 0
    // Becomes true only after connect() finishes every handshake step. It gates
    // sendControlCommand, startOta and queryState, and decides whether disconnect or link loss
    // reports a change.
    private var connected = false
    // Set from elapsedRealtime at the start of connectGatt; it is used only to log how long the
    // connection callback took.
    private var connectStartedAt = 0L

    /**
     * 查询系统层面对该地址的链路状态。
     *
     * @return first=是否已配对，second=系统是否已有 GATT 连接；地址为空或读取失败时均为 false
     */
    fun systemLinkStateOf(address: String): Pair<Boolean, Boolean> {
        // Blank input returns early. getRemoteDevice throws for a malformed address, and
        // runCatching turns that into the same false-false result.
        if (address.isBlank()) return false to false
        val device = runCatching { bluetoothAdapter?.getRemoteDevice(address) }.getOrNull()
            ?: return false to false
        val bondState = runCatching { device.bondState }
        val error = bondState.exceptionOrNull()
        if (error != null) {
            onLog("系统链路状态: $address 读配对状态失败(可能缺 BLUETOOTH_CONNECT 权限): ${error.message}")
            return false to false
        }
        // getOrThrow cannot throw here, since the failure case has already returned above.
        val bond = bondState.getOrThrow()
        val bonded = bond == BluetoothDevice.BOND_BONDED
        // The link counts as system-connected when the address appears, ignoring case, in the GATT
        // profile's connected-device list. Any exception while reading that list counts as not
        // connected.
        val systemConnected = runCatching {
            bluetoothManager?.getConnectedDevices(BluetoothProfile.GATT)
                ?.any { it.address.equals(address, ignoreCase = true) } == true
        }.getOrDefault(false)
        onLog("系统链路状态: $address 配对=${describeBond(bond)} 系统已连接=$systemConnected")
        return bonded to systemConnected
    }

    /**
     * 核对并同步「连接」状态。
     *
     * probe=false：只看适配器、GATT 对象以及系统已连接设备列表，系统已断则置为断开。
     * probe=true：在此之外再写一条 ECU:STATE_GET 做应用层探测；写入失败或超时则置为断开。
     *
     * @return 当前是否仍认为连接存活
     */
    suspend fun syncConnectionState(probe: Boolean = true): Boolean {
        // A manager that never connected, or was already cleaned up, answers false without
        // touching the adapter or writing anything.
        if (!connected) {
            return false
        }
        val adapter = bluetoothAdapter
        // The link counts as alive only if the adapter exists and is on, a client exists, and that
        // client's device address appears in the system's GATT connected list.
        val linkAlive = adapter != null && adapter.isEnabled && gatt != null &&
            bluetoothManager?.getConnectedDevices(BluetoothProfile.GATT)
                ?.any { it.address == gatt?.device?.address } == true
        if (!linkAlive) {
            onLog("核对连接:蓝牙已断开(适配器关/连接丢失),置为断开")
            disconnect()
            return false
        }
        if (!probe) {
            return true
        }
        // 应用层活性探测：发一条状态查询，写入失败/超时视为链路已死，置为断开。
        return try {
            // The probe is a real STATE_GET write with a 3 s timeout. Only the write
            // acknowledgement is awaited; any ECU:STATE answer arrives later through
            // onStateChange.
            val ctrl = controlCharacteristic
                ?: throw IllegalStateException("missing control characteristic")
            writeCharacteristic(
                ctrl,
                STATE_GET_COMMAND.toByteArray(Charsets.UTF_8),
                timeoutMs = PROBE_TIMEOUT_MS,
            )
            // 不等待回包，写成功即认为通畅
            connected
        } catch (t: Throwable) {
            // Any failure tears the link down, so connected is false before false is returned.
            // This covers a missing characteristic, a write that could not start, and a timeout.
            onLog("核对连接:活性探测失败(链路已死),置为断开")
            disconnect()
            false
        }
    }

    // Returns true if either the GPS or the network provider is enabled. It also returns true when
    // the state cannot be read, so a lookup error never blocks a scan.
    private fun isLocationEnabled(): Boolean {
        return try {
            val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        } catch (_: Throwable) {
            // 读不到定位状态时不拦截扫描
            true
        }
    }

    /**
     * LE 扫描，直到最后一次命中后静默一段时间，或到达 [timeoutMs]。
     * 给出 [targetMac] 时按地址匹配，否则给出 [targetName] 时按蓝牙名匹配，都没有时按 [namePrefix] 前缀匹配。
     */
    suspend fun scan(namePrefix: String?, timeoutMs: Long, targetMac: String? = null, targetName: String? = null): List<VegaScanHit> {
        // The environment is logged before any check, so it is recorded even when the scan is
        // refused below.
        onLog("扫描环境: Android=${Build.VERSION.SDK_INT} 蓝牙开=${bluetoothAdapter?.isEnabled == true} 定位开=${isLocationEnabled()} 目标=${namePrefix ?: "全部"}")
        if (bluetoothAdapter?.isEnabled != true) throw IllegalStateException("蓝牙未开启")
        // Android 11 及以下扫描蓝牙需要系统定位开启，未开则直接报错，避免静默扫不到。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !isLocationEnabled()) {
            throw IllegalStateException("系统定位未开启，Android 此版本扫描蓝牙需要打开定位")
        }
        // The scanner can still be null after the adapter checks; that case becomes an error
        // rather than a silent empty scan.
        val scanner = bluetoothAdapter?.bluetoothLeScanner ?: throw IllegalStateException("BLE scanner unavailable")

        // Blank targets count as absent. Targets are uppercased once here, and each
        // advertisement's address or name is uppercased before comparing, so matching ignores
        // case.
        val wantedMac = targetMac?.takeIf { it.isNotBlank() }?.uppercase(Locale.US)
        val wantedName = targetName?.takeIf { it.isNotBlank() }?.uppercase(Locale.US)
        // Scan callbacks write these collections and this coroutine reads them, hence the
        // synchronized wrappers. hits is keyed by address, so repeated advertisements from one
        // device keep one entry in first-seen order, updated to the latest RSSI.
        val hits = Collections.synchronizedMap<String, VegaScanHit>(LinkedHashMap())
        // Holds addresses already logged, so each nearby device is logged once per scan whether or
        // not it matches.
        val seen = Collections.synchronizedSet(LinkedHashSet<String>())
        // Only onScanFailed completes this, which lets the polling loop notice the failure and
        // rethrow it.
        val failed = CompletableDeferred<Unit>()
        // Holds the elapsedRealtime of the latest matching advertisement. 0 means nothing has
        // matched yet; in that case only timeoutMs ends the scan.
        val lastSeenMs = AtomicLong(0L)

        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val dev = result.device ?: return
                val addr = dev.address ?: return
                // Prefers the name in the advertisement record, then the device's cached name,
                // then an empty string.
                val devName = result.scanRecord?.deviceName ?: dev.name.orEmpty()

                if (seen.add(addr)) onLog("蓝牙设备: $addr ${devName.ifBlank { addr }}")

                // The order of precedence is MAC target, then exact name, then prefix. For
                // example, prefix "veg" matches "VEGA-01", and a null prefix matches every device;
                // with a MAC target the name is ignored.
                val matched = when {
                    wantedMac != null -> addr.uppercase() == wantedMac  // 按 MAC 匹配
                    wantedName != null -> devName.uppercase() == wantedName  // 按蓝牙名匹配
                    else -> namePrefix == null || devName.uppercase().startsWith(namePrefix.uppercase())
                }
                if (!matched) return
                onLog("  -> 命中设备 $addr $devName")

                // 只收集并记下命中时刻；何时结束由协程里的静默期判断。
                hits[addr] = VegaScanHit(addr, result.scanRecord?.deviceName, dev.name, result.rssi)
                lastSeenMs.set(SystemClock.elapsedRealtime())
            }

            override fun onScanFailed(errorCode: Int) {
                failed.completeExceptionally(IllegalStateException("BLE scan failed: $errorCode"))
            }
        }
        // With a null filter list every advertisement reaches the callback, and the code above
        // does the filtering. The scan runs in low-latency mode.
        scanner.startScan(
            null,
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            callback,
        )
        // 静默期：最后一次命中后这么久没有新命中就收工；有 MAC/名称目标时放宽。
        val idleMs = if (wantedMac == null && wantedName == null) SCAN_SETTLE_MS else SCAN_SETTLE_WITH_MAC_MS
        try {
            // If timeoutMs passes first, the timeout is swallowed below and whatever has matched
            // so far is returned, possibly an empty list.
            withTimeout(timeoutMs) {
                while (true) {
                    if (failed.isCompleted) {
                        // failed only completes from onScanFailed, so await rethrows that error and
                        // the catch below stops the scan.
                        failed.await()
                        return@withTimeout Unit
                    }
                    delay(SCAN_POLL_MS)
                    val last = lastSeenMs.get()
                    if (last != 0L && SystemClock.elapsedRealtime() - last >= idleMs) return@withTimeout Unit
                }
            }
        } catch (_: TimeoutCancellationException) {
        } catch (e: Throwable) {
            // On scan failure or cancellation, the scanner is stopped before rethrowing so the
            // callback does not stay registered.
            scanner.stopScan(callback)
            throw e
        }
        scanner.stopScan(callback)
        // 在锁内拷贝快照
        return synchronized(hits) { hits.values.toList() }.also {
            onLog("扫描结束: 命中 ${it.size} 个")
        }
    }

    /** Connect to a specific scanned device. authWindowMs bounds the wait for system pairing while subscribing. */
    suspend fun connect(deviceId: String, authPassword: String = "", authWindowMs: Int? = null) {
        // The steps run strictly in order, each awaiting its callback: link, service discovery,
        // MTU, characteristic lookup, control subscription, then optional authentication.
        // connected is set and the connection reported only after all of them succeed.
        if (bluetoothAdapter?.isEnabled != true) throw IllegalArgumentException("Bluetooth is disabled")

        // getRemoteDevice throws for a malformed address. That exception escapes before the try
        // block, so no cleanup runs for it.
        val device = bluetoothAdapter?.getRemoteDevice(deviceId)
            ?: throw IllegalStateException("device not found: $deviceId")

        try {
            connectGatt(device)
            discoverServices()
            requestMtu()
            resolveCharacteristics()

            // 订阅控制特征；若触发系统配对，最多等待 authWindowMs(默认 60s)。
            val effectiveAuthWindowMs = authWindowMs?.toLong() ?: SUBSCRIBE_PAIRING_TIMEOUT_MS
            enableNotifications(
                controlCharacteristic ?: throw IllegalStateException("missing control characteristic"),
                pairingWindowMs = effectiveAuthWindowMs,
            )

            // A blank password skips authentication entirely.
            if (authPassword.isNotBlank()) {
                authenticate(authPassword)
            }

            connected = true
            onConnectionChange(true, deviceId)
            // The initial state query is best effort. A failure does not undo the completed
            // connection, and the answer arrives via onStateChange.
            try { queryState() } catch (_: Throwable) {}
        } catch (throwable: Throwable) {
            // disconnect() closes the half-open client. connected is still false at this point, so
            // no disconnect is reported, and the original error is rethrown.
            onLog("连接失败，清理 GATT: ${throwable.message}")
            disconnect()
            throw throwable
        }
    }

    // 收控制指令的回复：跳过车端主动推送的 ECU:STATE 状态通知，避免被当成指令回复。
    private suspend fun receiveControlResponse(): String =
        withTimeout(CONTROL_TIMEOUT_MS) {
            // One 10 s timeout covers the whole wait, including any skipped state messages, so a
            // stream of them cannot extend it.
            var msg = String(controlNotifications.receive(), Charsets.UTF_8)
            // Each receive suspends until a message arrives. Trimmed messages starting with
            // ECU:STATE, are discarded, and the first other message is returned.
            while (msg.trim().startsWith("ECU:STATE,")) {
                onLog("跳过主动状态通知: $msg")
                msg = String(controlNotifications.receive(), Charsets.UTF_8)
            }
            msg
        }

    private suspend fun authenticate(password: String) {
        // Stale control replies are dropped first, so the reply read below answers this command.
        drain(controlNotifications)
        onLog("\uD83D\uDD35\u3010\u9274\u6743\u3011\u53D1\u9001 ECU:AUTH\uFF08\u53E3\u4EE4 ${password.length} \u4F4D\uff09")
        // The frame is the prefix, then the password, then '#'. For example, password "abc" is
        // sent as ECU:AUTH,PWD=abc#.
        val command = "$AUTH_COMMAND_PREFIX$password#".toByteArray(Charsets.UTF_8)
        writeCharacteristic(controlCharacteristic ?: throw IllegalStateException("missing control characteristic"), command)
        val reply = receiveControlResponse()
        // Success is a substring test, so a reply containing the OK result anywhere passes. Any
        // other reply, or none within 10 s, fails the connect.
        val ok = reply.contains(AUTH_OK_RESULT)
        onLog(
            if (ok) "\uD83D\uDFE2\u3010\u9274\u6743\u2713\u3011\u8F66\u7AEF\u5E94\u7B54: $reply"
            else "\uD83D\uDD34\u3010\u9274\u6743\u2717\u3011\u8F66\u7AEF\u5E94\u7B54: $reply \u2190 22=\u5BC6\u7801\u8BA4\u8BC1\u5931\u8D25\uFF1B"
                + "\u5BF9\u6BD4\u6211\u65B9\u5B9E\u53D1\u503C\u4E0E\u8F66\u7AEF\u671F\u671B\u503C"
        )
        if (!ok) throw IllegalArgumentException("authentication failed: $reply")
    }

    /**
     * 主动断开 BLE：让所有等待中的操作失败，断开并关闭 GATT，之前已连接则上报断开。
     * GATT 链路被系统断开时由 markDisconnected 收尾。
     */
    fun disconnect() {
        // Failing the waits first wakes any coroutine suspended in a GATT operation with an error,
        // instead of leaving it until its timeout.
        failPendingDeferreds(IllegalStateException("BLE disconnected by disconnect()"))
        // Both calls are wrapped, so an exception from the stack does not stop the rest of the
        // cleanup.
        runCatching { gatt?.disconnect() }
        releaseGatt("主动断开")
        // A report is sent only when a connection had been announced. Failures during connect()
        // and repeated calls therefore emit no extra false events.
        val wasConnected = connected
        connected = false
        if (wasConnected) onConnectionChange(false, null)
    }

    // 让所有尚未完成的 GATT 等待以 err 失败，避免断开后协程一直挂起到超时。
    private fun failPendingDeferreds(err: Throwable) {
        // Only waits still pending are failed, and completed ones keep their result. The slots
        // themselves are not cleared.
        connectDeferred?.takeIf { !it.isCompleted }?.completeExceptionally(err)
        servicesDeferred?.takeIf { !it.isCompleted }?.completeExceptionally(err)
        mtuDeferred?.takeIf { !it.isCompleted }?.completeExceptionally(err)
        descriptorDeferred?.takeIf { !it.isCompleted }?.completeExceptionally(err)
        writeDeferred?.takeIf { !it.isCompleted }?.completeExceptionally(err)
    }

    /** Send one plain-text ECU control command and wait for its reply. */
    suspend fun sendControlCommand(command: String): String {
        // The command is sent as UTF-8 exactly as given, so any terminator must already be part of
        // it.
        require(command.isNotBlank()) { "control command is empty" }
        require(connected) { "not connected" }

        // Drains leftover replies, writes the command, then returns the next non-state control
        // notification received within 10 s.
        drain(controlNotifications)
        writeCharacteristic(
            controlCharacteristic ?: throw IllegalStateException("missing control characteristic"),
            command.toByteArray(Charsets.UTF_8),
        )

        val response = receiveControlResponse()
        onLog("Control notify: $response")
        return response
    }

    // Enters OTA mode over the control channel and subscribes to the OTA notify characteristic. It
    // then reads the firmware version, fetches the storage base, erases, writes, and sends a
    // reboot frame carrying the size and CRC32. Each OTA command waits for its matching response
    // before the next one is sent.
    suspend fun startOta(firmware: ByteArray) {
        require(firmware.isNotEmpty()) { "firmware is empty" }
        require(connected) { "not connected" }

        // Resetting the flag stops a previous run from making early write failures count as
        // success.
        rebootSent = false
        // Both queues are emptied, so the ack and every OTA response read below belong to this
        // session.
        drain(controlNotifications)
        drain(otaNotifications)

        writeCharacteristic(
            controlCharacteristic!!,
            OTA_CONTROL_ENTER.toByteArray(Charsets.UTF_8),
        )

        val controlAck = receiveControlResponse()
        // The ack is checked by substring. An unexpected reply aborts before any flash command is
        // sent.
        if (!controlAck.contains(OTA_CONTROL_ACK)) {
            throw IllegalArgumentException("unexpected OTA ack: $controlAck")
        }

        enableNotifications(otaNotifyCharacteristic ?: throw IllegalStateException("missing OTA notify characteristic"))

        // The version response is checked for opcode and result but otherwise unused.
        sendOtaCommand(FreqchipOtaProtocol.buildReadFirmwareVersion(), FreqchipOtaProtocol.OTA_CMD_READ_FW_VER)
        val baseResp = sendOtaCommand(FreqchipOtaProtocol.buildGetStorageBase(), FreqchipOtaProtocol.OTA_CMD_GET_STR_BASE)
        // The base parsed from the payload is both the first erased address and the target of the
        // first data chunk.
        val baseAddr = FreqchipOtaProtocol.parseUint32(baseResp.payload)
        eraseFlash(baseAddr, firmware.size)
        writeFirmware(baseAddr, firmware)
        sendReboot(firmware)
        // 100 is reported once the reboot frame's write completes, or is treated as completed.
        onOtaProgress(100)
        // Clearing the flag makes later writes report failures normally again.
        rebootSent = false
    }

    private suspend fun connectGatt(device: BluetoothDevice) {
        // Fresh deferreds are created because a deferred completed in an earlier attempt cannot be
        // completed again. The services slot is replaced again by discoverServices.
        connectDeferred = CompletableDeferred()
        servicesDeferred = CompletableDeferred()
        connectStartedAt = SystemClock.elapsedRealtime()
        // 记下本次要连的地址及其配对状态、地址类型，便于排查连接无回调。
        val targetAddr = device.address
        val pairing = describeBond(device.bondState)
        val type = describeAddrType(device)
        val kind = describeAddressKind(device.address)
        onLog("\uD83D\uDD35\u3010\u5EFA\u94FE\u2460\u3011connectGatt \u53D1\u8D77: \u5730\u5740=$targetAddr \u914D\u5BF9\u72B6\u6001=$pairing \u5730\u5740\u7C7B\u578B=$type \u5730\u5740\u79CD\u7C7B=$kind autoConnect=false transport=LE")
        // Any client left from an earlier attempt is closed before a new one opens, so at most one
        // client is open at a time.
        releaseGatt("建链前兜底")
        // autoConnect=false makes a direct connection attempt, and TRANSPORT_LE forces the LE
        // transport.
        val g = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        gatt = g
        // The counter rises only when connectGatt returned a client; releaseGatt lowers it again.
        g?.let { onLog("\uD83D\uDD22\u3010GATT \u8BA1\u6570\u3011\u65B0\u5EFA client \u2192 \u672A\u5173\u95ED=${++gattOpenCount}\uFF08\u6B63\u5E38\u7A33\u5B9A\u5728 1\uFF1B\u8FDE\u2192\u65AD\u2192\u91CD\u8FDE\u5FAA\u73AF\u91CC\u82E5\u6301\u7EED\u589E\u957F=\u6CC4\u6F0F\u2192133\uFF09") }
        onLog("\uD83D\uDD35\u3010\u5EFA\u94FE\u2461\u3011connectGatt \u8FD4\u56DE=${g?.let { "\u975E\u7A7A(\u5DF2\u53D7\u7406)" } ?: "null(\u76F4\u63A5\u5931\u8D25)"}\uFF0C\u7B49\u56DE\u8C03\u2026")
        try {
            // onConnectionStateChange completes this on STATE_CONNECTED; it fails on a bad status
            // or through disconnect(). If connectGatt returned null, nothing completes it and the
            // 15 s timeout ends the wait.
            withTimeout(15_000L) { connectDeferred?.await() }
        } catch (e: TimeoutCancellationException) {
            onLog("\uD83D\uDD34\u3010\u5EFA\u94FE\u2717\u3011\u7B49\u6EE1 15000ms\uFF0ConConnectionStateChange **\u4E00\u6B21\u90FD\u6CA1\u89E6\u53D1** \u2192 \u4E0D\u662F\u88AB\u62D2(\u88AB\u62D2\u4F1A\u5E26 status)\uFF0C\u800C\u662F\u8BF7\u6C42\u8D70\u7A7A\u3002\u6700\u53EF\u80FD\uFF1A\u5730\u5740\u7C7B\u578B\u4E0D\u7B26(\u968F\u673A\u9759\u6001\u5730\u5740\u6309 PUBLIC \u8FDE)/\u5BF9\u65B9\u4E0D\u5728\u8303\u56F4/\u534F\u8BAE\u6808\u5F02\u5E38")
            // The timeout is rethrown after logging, and connect() then runs disconnect to close
            // the client.
            throw e
        }
    }

    // Maps bond states to log labels; unknown values keep the raw number.
    private fun describeBond(state: Int): String = when (state) {
        BluetoothDevice.BOND_NONE -> "未配对"
        BluetoothDevice.BOND_BONDING -> "配对中"
        BluetoothDevice.BOND_BONDED -> "已配对"
        else -> "未知($state)"
    }

    // device.type reports what the system has recorded for this address.
    private fun describeAddrType(device: BluetoothDevice): String = when (device.type) {
        BluetoothDevice.DEVICE_TYPE_LE -> "LE"
        BluetoothDevice.DEVICE_TYPE_CLASSIC -> "CLASSIC"
        BluetoothDevice.DEVICE_TYPE_DUAL -> "DUAL"
        else -> "UNKNOWN(系统无此地址记录，按MAC直连很可能走空)"
    }

    /** 按首字节最高两位推测 BLE 地址种类：
     *  0b00 不可解析私有，0b01 可解析私有RPA，0b11 静态随机，其余按公有地址看待。 */
    private fun describeAddressKind(address: String): String {
        // Reads the first octet as hex and classifies it by its top two bits. "C4" gives 196, and
        // 196 shr 6 = 3, static random. "7A" gives 122 shr 6 = 1, resolvable private. 0b10 falls
        // to the public branch. A first part that is not hex returns the cannot-parse label.
        val b0 = address.substringBefore(':').toIntOrNull(16) ?: return "无法解析($address)"
        return when (b0 shr 6) {
            0b00 -> "疑似不可解析私有(⚠️会变)"
            0b01 -> "疑似可解析私有RPA(⚠️会定期轮换→bond必然失配)"
            0b11 -> "疑似静态随机(重启可能变，但不会自行轮换)"
            else -> "疑似公有地址(固定不变)"
        }
    }

    /**
     * 关闭当前 BluetoothGatt 并置空，防止旧 client 泄漏。
     * close() 只能调用一次，故置 null 保幂等。
     */
    private fun releaseGatt(reason: String) {
        // Returns early when there is no client, so a second call closes nothing and does not
        // lower the counter twice.
        val g = gatt ?: return
        runCatching { g.close() }
        gatt = null
        // Clamped so the counter never goes below zero.
        if (gattOpenCount > 0) gattOpenCount--
        onLog("\uD83D\uDD22\u3010GATT \u8BA1\u6570\u3011\u5173\u95ED($reason) \u2192 \u672A\u5173\u95ED=$gattOpenCount（验 133:该回落到 0；只增不减=泄漏）")
    }

    /** 连接被动掉线后清理资源并上报 UI。 */
    private fun markDisconnected() {
        // Same cleanup as disconnect without calling gatt.disconnect; a loss is reported only if
        // the connection had been announced. A vehicle that reboots on the reboot frame may drop
        // the link before that write is acknowledged; the write counts as done.
        if (rebootSent) writeDeferred?.takeIf { !it.isCompleted }?.complete(Unit)
        // This runs after the reboot completion above, so an already-completed write is left alone
        // and only the other waits fail.
        failPendingDeferreds(IllegalStateException("BLE disconnected"))
        releaseGatt("被动掉线")
        // Only reports if connect() had finished. A drop during the handshake surfaces instead
        // through the failed waits.
        if (connected) {
            connected = false
            onConnectionChange(false, null)
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        // The status is checked before the state. Any non-success status fails the connect wait
        // with that status and cleans up, whatever newState is.
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            val elapsed = SystemClock.elapsedRealtime() - connectStartedAt
            onLog(
                "\uD83D\uDD35\u3010\u5EFA\u94FE\u2462\u3011onConnectionStateChange: status=$status(${describeGattStatus(status)}) newState=$newState(${describeConnState(newState)}) \u8017\u65F6=${elapsed}ms"
            )
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (status == 133) {
                    onLog("\uD83D\uDD34\uD83D\uDD34\u3010133 \u9A8C\u8BC1\u70B9\u3011\u51FA\u73B0 GATT_ERROR(133)\uFF01\u5224\u8BFB:\u82E5\u8FD9\u662F\u300E\u8FDE\u2192\u8D70\u8FDC\u65AD\u2192\u8D70\u8FD1\u91CD\u8FDE\u300F\u53CD\u590D\u591A\u6B21\u540E\u624D\u5192\u51FA\u6765\u3001\u4E14\u4E0A\u9762\uD83D\uDD22GATT \u8BA1\u6570\u5728\u6301\u7EED\u6500\u5347,\u5C31\u662F client \u6CC4\u6F0F(\u672C\u6B21\u8981\u4FEE\u7684);\u4FEE\u590D\u751F\u6548\u5219\u8BA1\u6570\u7A33\u5B9A\u3001133 \u4E0D\u518D\u7D2F\u79EF\u51FA\u73B0\u3002")
                }
                onLog("\uD83D\uDD34\u3010\u5EFA\u94FE\u2717\u3011status \u975E 0 \u2192 \u672C\u6B21\u5EFA\u94FE\u5931\u8D25\uFF0C\u539F\u56E0\u89C1\u4E0A\u9762\u7684 status \u8BF4\u660E")
                // The connect wait is completed here with the status first, so the generic error
                // from markDisconnected does not replace it.
                connectDeferred?.takeIf { !it.isCompleted }?.completeExceptionally(IllegalStateException("connect status=$status"))
                markDisconnected()
                return
            }
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // Stores the callback's client as the live one.
                    gatt = g
                    onLog("\uD83D\uDFE2\u3010\u5EFA\u94FE\u2713\u3011\u7269\u7406\u94FE\u8DEF\u5DF2\u5EFA\u7ACB\uFF08${elapsed}ms\uFF09\uFF0C\u4E0B\u4E00\u6B65\u53D1\u73B0\u670D\u52A1")
                    connectDeferred?.takeIf { !it.isCompleted }?.complete(Unit)
                }
                // A success status with a disconnected state takes the same cleanup path, and
                // reports a loss only if connect had finished.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    onLog("\uD83D\uDD34\u3010\u5EFA\u94FE\u2717\u3011status=0 \u4F46\u72B6\u6001\u662F\u5DF2\u65AD\u5F00 \u2192 \u8FDE\u4E0A\u77AC\u95F4\u88AB\u65AD\uFF08\u5BF9\u65B9\u62D2\u7EDD/\u4E3B\u52A8\u65AD\u5F00\uFF09")
                    markDisconnected()
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // ① 列出发现到的全部 GATT 服务，并确认有无控制服务 fff0
            val svcUuids = runCatching { g.services?.map { it.uuid.toString() } ?: emptyList() }.getOrDefault(emptyList())
            // The UUID is compared as a string, ignoring case.
            val hasFff0 = svcUuids.any { it.equals(BleUuid.CONTROL_SERVICE_UUID.toString(), ignoreCase = true) }
            onLog("\uD83D\uDD35\u3010\u53D1\u73B0\u670D\u52A1\u3011status=$status(${describeGattStatus(status)}) \u5171 ${svcUuids.size} \u4E2A")
            svcUuids.forEach { onLog("\u3000\u3000\u00B7 $it") }
            onLog(if (hasFff0) "\uD83D\uDFE2\u3010\u53D1\u73B0\u670D\u52A1\u2713\u3011\u627E\u5230\u63A7\u8F66\u670D\u52A1 fff0\uFF0C\u53EF\u4EE5\u8BA2\u9605\u5E76\u53D1\u6307\u4EE4"
                  else "\uD83D\uDD34\u3010\u53D1\u73B0\u670D\u52A1\u2717\u3011**\u6CA1\u6709 fff0** \u2192 \u82E5\u56FA\u4EF6\u786E\u6709\u8BE5\u670D\u52A1\uFF0C\u6781\u53EF\u80FD\u662F\u624B\u673A\u7F13\u5B58\u4E86\u65E7 GATT \u5E93\uFF1B\u5148\u53D6\u6D88\u914D\u5BF9\u518D\u91CD\u65B0\u914D\u5BF9\u8BD5\u4E00\u6B21")
            // ② 标准 HID 服务(0x1812)是否存在
            val hasHid = svcUuids.any { it.equals("00001812-0000-1000-8000-00805f9b34fb", ignoreCase = true) }
            onLog(if (hasHid) "\uD83D\uDFE2\u3010HID 0x1812\u3011**\u6709** \u2192 \u7CFB\u7edf\u53ef\u5f53\u6807\u51c6\u914d\u4EF6\u63A5\u7BA1\u914D\u5BF9/\u81EA\u52A8\u91CD\u8FDE\uFF08\u65E0\u611F\u6709\u620F\uFF09"
                  else "\uD83D\uDD34\u3010HID 0x1812\u3011**\u6CA1\u6709** \u2192 \u7CFB\u7edf\u4E0D\u8BA4\u8BC6\u672C\u6A21\u5757\uFF0C\u4E0D\u4F1A\u4E3B\u52A8\u8FDE\u5B83\uFF08\u65E0\u611F\u53EA\u80FD App \u81EA\u5DF1\u6491\uFF09")
            // ③ fff3 特征属性以及 CCCD 是否存在(没有 CCCD 无法订阅)
            val fff3 = runCatching {
                // Looked up for diagnostics only. The subscribe step in connect later needs this
                // characteristic's CCCD, so its absence is logged here.
                g.getService(BleUuid.CONTROL_SERVICE_UUID)?.getCharacteristic(BleUuid.CONTROL_CHAR_UUID)
            }.getOrNull()
            if (fff3 == null) {
                onLog("\uD83D\uDD34\u3010fff3 \u5c5e\u6027\u3011\u53D6\u4E0D\u5230\u8BE5\u7279\u5f81\uFF08fff0 \u5728\u3001\u4f46\u91cc\u9762\u6ca1\u6709 fff3\uFF1F\uFF09")
            } else {
                val props = fff3.properties
                // Each property bit present adds a label. For example, 0x1A (READ 0x02, WRITE
                // 0x08, NOTIFY 0x10) gives [READ, WRITE, NOTIFY].
                val flags = buildList {
                    if (props and BluetoothGattCharacteristic.PROPERTY_READ != 0) add("READ")
                    if (props and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) add("WRITE")
                    if (props and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) add("WRITE_NO_RSP")
                    if (props and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) add("NOTIFY")
                    if (props and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) add("INDICATE")
                }
                val cccd = fff3.getDescriptor(BleUuid.CCCD_UUID)
                onLog("\uD83D\uDD35\u3010fff3 \u5c5e\u6027\u3011$flags CCCD=${if (cccd != null) "\u6709" else "\u65e0(\u8ba2\u9605\u4f1a\u5931\u8d25)"}")
            }
            // The slot is taken and cleared before completing, so a repeated callback finds null
            // and does nothing.
            val deferred = servicesDeferred
            servicesDeferred = null
            if (status == BluetoothGatt.GATT_SUCCESS) {
                deferred?.takeIf { !it.isCompleted }?.complete(Unit)
            } else {
                deferred?.takeIf { !it.isCompleted }
                    ?.completeExceptionally(IllegalStateException("discover services failed: $status"))
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // A failed negotiation still completes the wait with the fallback value, so requestMtu
            // fails only by timeout or disconnect.
            negotiatedMtu = if (status == BluetoothGatt.GATT_SUCCESS) mtu else 23
            val deferred = mtuDeferred
            mtuDeferred = null
            deferred?.takeIf { !it.isCompleted }?.complete(negotiatedMtu)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // Uses the same take-and-clear pattern. A non-success status is logged and fails the
            // subscribe wait.
            val deferred = descriptorDeferred
            descriptorDeferred = null
            if (status != BluetoothGatt.GATT_SUCCESS) {
                val meaning = describeGattStatus(status)
                val char = d.characteristic
                onLog("\uD83D\uDD34\u3010\u8BA2\u9605\u2717\u3011\u5199 CCCD \u5931\u8D25 status=$status($meaning) \u7279\u5F81=${char?.uuid}")
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                deferred?.takeIf { !it.isCompleted }?.complete(Unit)
            } else {
                deferred?.takeIf { !it.isCompleted }
                    ?.completeExceptionally(IllegalStateException("descriptor write failed: $status"))
            }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val deferred = writeDeferred
            writeDeferred = null
            // While rebootSent is set, a failing write is neither logged nor treated as an error.
            if (status != BluetoothGatt.GATT_SUCCESS && !rebootSent) {
                onLog("\uD83D\uDD34\u3010\u5199\u2717\u3011status=$status(${describeGattStatus(status)}) \u7279\u5F81=${c.uuid}")
            }
            // 发出重启命令后设备会立即断链，此后的写失败按成功处理
            if (status == BluetoothGatt.GATT_SUCCESS || rebootSent) {
                deferred?.takeIf { !it.isCompleted }?.complete(Unit)
            } else {
                deferred?.takeIf { !it.isCompleted }
                    ?.completeExceptionally(IllegalStateException("char write failed: $status"))
            }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // API 33 以下走这个重载，值从 c.value 读取；API 33+ 走下面的三参数重载。
            dispatchNotify(c.uuid, c.value ?: ByteArray(0))
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            dispatchNotify(c.uuid, value)
        }
    }

    // Routes by characteristic UUID. Trimmed control text starting with ECU:STATE, goes to
    // onStateChange and other control messages queue as replies. OTA candidate UUIDs queue as OTA
    // responses, and any other UUID is dropped.
    private fun dispatchNotify(uuid: UUID, value: ByteArray) {
        when (uuid) {
            BleUuid.CONTROL_CHAR_UUID -> {
                val text = String(value, Charsets.UTF_8).trim()
                if (text.startsWith("ECU:STATE,")) {
                    onStateChange(text)
                } else {
                    // The untrimmed bytes are queued; receivers decode and trim them.
                    controlNotifications.trySend(value)
                }
            }
            in BleUuid.OTA_NOTIFY_UUID_CANDIDATES -> otaNotifications.trySend(value)
        }
    }

    /**
     * 发送 ECU:STATE_GET 查询车端状态；车端回的 ECU:STATE 通知经 onStateChange 上报。
     */
    suspend fun queryState() {
        // Only the write acknowledgement is awaited; the state answer is not read here.
        require(connected) { "not connected" }
        val controlCharacteristic = controlCharacteristic
            ?: throw IllegalStateException("missing control characteristic")
        writeCharacteristic(
            controlCharacteristic,
            STATE_GET_COMMAND.toByteArray(Charsets.UTF_8),
        )
    }

    private suspend fun discoverServices() {
        val g = gatt ?: throw IllegalStateException("gatt unavailable")
        // The slot is set before the request starts, so an early callback finds it.
        val deferred = CompletableDeferred<Unit>().also { servicesDeferred = it }
        // 建链后稍等 300ms 再发现服务
        delay(300L)
        // A false return means the request was not queued, so no callback will follow and the
        // error is raised at once.
        if (!g.discoverServices()) {
            throw IllegalArgumentException("discoverServices start failed")
        }
        withTimeout(CONTROL_TIMEOUT_MS) { deferred.await() }
    }

    private suspend fun requestMtu() {
        val g = gatt ?: throw IllegalStateException("gatt unavailable")
        val deferred = CompletableDeferred<Int>().also { mtuDeferred = it }
        // If the MTU request cannot start, the default is kept and connect carries on.
        if (!g.requestMtu(REQUEST_MTU)) {
            negotiatedMtu = 23
            return
        }
        negotiatedMtu = withTimeout(5_000L) { deferred.await() }
    }

    private fun resolveCharacteristics() {
        val g = gatt ?: throw IllegalStateException("gatt unavailable")
        // A missing control service or characteristic fails the connect. The OTA characteristics
        // are searched across all services by candidate UUID; a missing one matters only once
        // startOta is called.
        val controlService = findService(g, BleUuid.CONTROL_SERVICE_UUID)
        controlCharacteristic = controlService.getCharacteristic(BleUuid.CONTROL_CHAR_UUID)
            ?: throw IllegalStateException("control characteristic not found")
        otaRxCharacteristic = findCharacteristic(g, BleUuid.OTA_RX_UUID_CANDIDATES)
        otaNotifyCharacteristic = findCharacteristic(g, BleUuid.OTA_NOTIFY_UUID_CANDIDATES)
    }

    private suspend fun enableNotifications(c: BluetoothGattCharacteristic, pairingWindowMs: Long = SUBSCRIBE_PAIRING_TIMEOUT_MS) {
        val g = gatt ?: throw IllegalStateException("gatt unavailable")
        val cccd = c.getDescriptor(BleUuid.CCCD_UUID)
            ?: throw IllegalStateException("CCCD missing for ${c.uuid}")
        // Local notification routing is enabled before the CCCD write that asks the peer to send.
        if (!g.setCharacteristicNotification(c, true)) {
            throw IllegalArgumentException("setCharacteristicNotification failed")
        }
        val properties = c.properties
        // NOTIFY wins when both are supported. A characteristic with neither still gets the
        // notification value.
        val value = when {
            properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 ->
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0 ->
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            else -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        }
        // The value is logged as two hex digits per byte.
        onLog("enableNotifications ${c.uuid} props=$properties value=${value.joinToString("") { "%02X".format(it) }}")
        val deferred = CompletableDeferred<Unit>().also { descriptorDeferred = it }
        // API 33+ passes the value directly, while older releases set it on the descriptor and use
        // the deprecated overload. A write that never starts produces no callback, so the wait
        // below then ends by timeout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeDescriptor(cccd, value)
        } else {
            @Suppress("DEPRECATION")
            cccd.value = value
            @Suppress("DEPRECATION")
            g.writeDescriptor(cccd)
        }
        try {
            // Example: with the default window, a CCCD write that triggers pairing may take up to
            // 5 s plus 60 s. Without bonding in progress, it fails after 5 s.
            withTimeout(SUBSCRIBE_TIMEOUT_MS) {
                deferred.await()
            }
        } catch (timeout: TimeoutCancellationException) {
            // 写 CCCD 触发了系统配对时，给用户留出完成配对的时间后再等一次写入结果；否则照常超时。
            val device = g.device
            // Only a device currently in BOND_BONDING gets the extra window; any other state
            // rethrows the original timeout.
            if (device == null || device.bondState != BluetoothDevice.BOND_BONDING) {
                throw timeout
            }
            onLog("订阅 ${c.uuid} 触发系统配对,等待用户完成配对(最多 ${pairingWindowMs}ms)…")
            // Waits again on the same deferred, so an acknowledgement that arrives during pairing
            // is still picked up.
            withTimeout(pairingWindowMs) { deferred.await() }
        }
    }

    private suspend fun writeCharacteristic(
        c: BluetoothGattCharacteristic,
        data: ByteArray,
        timeoutMs: Long = CONTROL_TIMEOUT_MS,
    ) {
        val g = gatt ?: throw IllegalStateException("gatt unavailable")
        val properties = c.properties
        // An acknowledged write is preferred when both kinds are supported. A characteristic
        // advertising neither still uses the default type.
        val writeType = when {
            properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0 ->
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0 ->
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            else -> BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }
        val deferred = CompletableDeferred<Unit>().also { writeDeferred = it }
        // On API 33+ the call returns a status code, which is compared with GATT_SUCCESS; older
        // releases return a boolean. Either way, a write that did not start throws immediately
        // instead of waiting.
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeCharacteristic(c, data, writeType) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                c.writeType = writeType
                c.value = data
                g.writeCharacteristic(c)
            }
        }
        if (!started) {
            throw IllegalArgumentException("write start failed for ${c.uuid}")
        }
        // The timeout defaults to 10 s; the liveness probe passes 3 s.
        withTimeout(timeoutMs) {
            deferred.await()
        }
    }

    // Each OTA response is taken as the next queued notification without a drain per command, so
    // each command must consume exactly one reply. A wrong opcode or a non-success result aborts
    // the update.
    private suspend fun sendOtaCommand(frame: ByteArray, expectedOpcode: Int): FreqchipOtaProtocol.OtaResponse {
        val rx = otaRxCharacteristic ?: throw IllegalStateException("missing OTA RX characteristic")
        writeCharacteristic(rx, frame)
        val response = withTimeout(OTA_TIMEOUT_MS) { otaNotifications.receive() }
        val parsed = FreqchipOtaProtocol.parseResponse(response)
        if (parsed.opcode != expectedOpcode) {
            throw IllegalArgumentException(
                "unexpected opcode: expected=$expectedOpcode actual=${parsed.opcode}",
            )
        }
        if (parsed.result != FreqchipOtaProtocol.OTA_RSP_SUCCESS) {
            throw IllegalArgumentException("device error result=${parsed.result}")
        }
        return parsed
    }

    private suspend fun eraseFlash(baseAddress: Int, firmwareSize: Int) {
        // Sends one erase per PAGE_SIZE step until the image end is covered. For example, base 0
        // and size 10000 erase at 0, 4096 and 8192, three pages.
        var address = baseAddress
        val end = baseAddress + firmwareSize
        while (address < end) {
            sendOtaCommand(FreqchipOtaProtocol.buildPageErase(address), FreqchipOtaProtocol.OTA_CMD_PAGE_ERASE)
            address += PAGE_SIZE
        }
    }

    private suspend fun writeFirmware(baseAddress: Int, firmware: ByteArray) {
        // 每包数据长度随协商出的 MTU，至少 16 字节
        val maxPayload = (negotiatedMtu - 12).coerceAtLeast(16)
        var offset = 0
        while (offset < firmware.size) {
            // The last chunk may be shorter. 10000 bytes at 235 per chunk gives 42 full chunks
            // (9870 bytes) and one of 130.
            val size = minOf(maxPayload, firmware.size - offset)
            val chunk = firmware.copyOfRange(offset, offset + size)
            sendOtaCommand(
                FreqchipOtaProtocol.buildWriteData(baseAddress + offset, chunk),
                FreqchipOtaProtocol.OTA_CMD_WRITE_DATA,
            )
            offset += size
            // Progress uses integer division: after the first 235 of 10000 bytes it reports 2.
            onOtaProgress(offset * 100 / firmware.size)
        }
    }

    private suspend fun sendReboot(firmware: ByteArray) {
        // The CRC32 covers the whole image and is sent together with its size in the reboot frame.
        val crc = FreqchipOtaProtocol.crc32(firmware)
        // The flag is set before the write, so a failed acknowledgement or a link drop during it
        // completes the write instead of failing the update.
        rebootSent = true
        writeCharacteristic(otaRxCharacteristic!!, FreqchipOtaProtocol.buildReboot(firmware.size, crc))
    }

    private fun <T> drain(channel: Channel<T>) {
        // Non-suspending; it removes only what is queued at this moment.
        while (channel.tryReceive().isSuccess) {
            // drop stale data
        }
    }

    private fun findService(g: BluetoothGatt, uuid: UUID): BluetoothGattService {
        return g.getService(uuid) ?: throw IllegalStateException("service not found: $uuid")
    }

    private fun findCharacteristic(g: BluetoothGatt, candidates: List<UUID>): BluetoothGattCharacteristic? {
        // Walks every service's characteristics in discovery order. It returns the first one whose
        // UUID is in the candidate list, or null.
        return g.services
            .asSequence()
            .flatMap { it.characteristics.asSequence() }
            .firstOrNull { it.uuid in candidates }
    }

    private fun describeConnState(state: Int): String = when (state) {
        BluetoothProfile.STATE_CONNECTED -> "已连接"
        BluetoothProfile.STATE_CONNECTING -> "连接中"
        BluetoothProfile.STATE_DISCONNECTED -> "已断开"
        BluetoothProfile.STATE_DISCONNECTING -> "断开中"
        else -> "未知"
    }

    // Maps GATT status codes to log labels only; codes not listed get a generic label.
    private fun describeGattStatus(status: Int): String = when (status) {
        BluetoothGatt.GATT_SUCCESS -> "成功"
        257 -> "系统层失败"
        5 -> "认证不足(模块要求先配对/加密，系统会自动弹配对框)"
        15 -> "加密不足(模块要求提升加密等级，系统会自动弹配对框)"
        133 -> "GATT_ERROR/连接建立失败(最笼统的那个：地址类型不符/不在范围/栈资源不足)"
        147 -> "连接超时"
        19 -> "对方主动断开"
        22 -> "本机主动断开"
        8 -> "连接超时(对方失联)"
        else -> "未知码"
    }

    // Reflects the connected flag only. syncConnectionState performs an actual check.
    fun isConnected(): Boolean = connected

    companion object {
        /**
         * The shorter timeout for the liveness probe write in syncConnectionState.
         */
        const val PROBE_TIMEOUT_MS = 3000L
        const val AUTH_COMMAND_PREFIX = "ECU:AUTH,PWD="
        const val AUTH_OK_RESULT = "ECU:AUTH,RESULT=00"
        const val OTA_CONTROL_ENTER = "ECU:BLE_OTA,VAL=1#"
        const val OTA_CONTROL_ACK = "ECU:BLE_OTA,RESULT=00"

        /** 查询车端状态的指令。 */
        const val STATE_GET_COMMAND = "ECU:STATE_GET#"

        /** 最后一次命中后的静默期：无目标时 / 有 MAC 或名称目标时。 */
        const val SCAN_SETTLE_MS = 700L
        const val SCAN_SETTLE_WITH_MAC_MS = 2000L
        const val SCAN_POLL_MS = 50L     // 静默期轮询间隔。
        /**
         * Used for control writes, service discovery and control replies.
         */
        const val CONTROL_TIMEOUT_MS = 10_000L
        /**
         * The per-command wait for an OTA response notification.
         */
        const val OTA_TIMEOUT_MS = 10_000L
        /**
         * The erase step size in bytes.
         */
        const val PAGE_SIZE = 4096
        /**
         * The requested MTU; the peer may agree to a lower value.
         */
        const val REQUEST_MTU = 517
        /** 写 CCCD 的等待时长。 */
        const val SUBSCRIBE_TIMEOUT_MS = 5_000L
        /** 订阅触发系统配对时，等待用户完成配对的默认时长。 */
        const val SUBSCRIBE_PAIRING_TIMEOUT_MS = 60_000L
    }
}
