/*
 * Bridges a Capacitor JS layer to VegaBleManager: JS calls become manager calls, and manager
 * callbacks become plugin events sent back to JS. Long-running commands (scan, connect,
 * queryState, control commands, OTA) go through runBridged, which runs them on IO coroutines one
 * at a time under opMutex and settles the call with the result or the error. Quick reads and
 * disconnect skip the lock and answer straight away. load must run before any other method,
 * because every method uses manager.
 */
package com.drateto.app.ble

import android.Manifest
import android.os.Build
import android.util.Base64
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Capacitor 蓝牙桥。
 * 原生直接 emit 事件到 JS：
 *   stateChange { raw }     — 状态数据
 *   otaProgress { percent } — OTA 进度
 *   connectionChange { connected, deviceId? } — 断/连
 *   log { message }
 */
@CapacitorPlugin(
    name = "VegaBle",
    permissions = [
        Permission(alias = "bleS", strings = [Manifest.permission.BLUETOOTH_SCAN]),
        Permission(alias = "bleC", strings = [Manifest.permission.BLUETOOTH_CONNECT]),
        Permission(alias = "loc",  strings = [Manifest.permission.ACCESS_FINE_LOCATION])
    ]
)
class VegaBlePlugin : Plugin() {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope, so later commands
     * can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 互斥：经 runBridged 的所有命令串行执行；syncConnectionState 探活时仅在空闲时占用
    internal val opMutex = Mutex()

    /**
     * Set in load; any method that touches it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var manager: VegaBleManager

    override fun load() {
        // Every callback becomes a JS event; connectionChange leaves out deviceId when the manager
        // passes null, rather than sending a null field.
        manager = VegaBleManager(
            context = context,
            onLog = { msg ->
                android.util.Log.d("VegaBle", msg)
                notifyListeners("log", JSObject().put("message", msg))
            },
            onConnectionChange = { connected, deviceId ->
                val obj = JSObject().put("connected", connected)
                if (deviceId != null) obj.put("deviceId", deviceId)
                notifyListeners("connectionChange", obj)
            },
            onOtaProgress = { percent ->
                notifyListeners("otaProgress", JSObject().put("percent", percent))
            },
            onStateChange = { raw ->
                notifyListeners("stateChange", JSObject().put("raw", raw))
            }
        )
    }

    // The activity is going away: drop the link and stop the commands still running.
    override fun handleOnDestroy() {
        manager.disconnect()
        scope.cancel()
    }

    // ── 权限 ──
    @PluginMethod
    fun initialize(call: PluginCall) {
        // From Android 12 (API 31, S), BLE needs the runtime scan and connect permissions; earlier
        // versions gate scanning behind fine location instead.
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf("bleS", "bleC")
        } else {
            arrayOf("loc")
        }
        // The permission result comes back in the method named by the string, so the string must
        // match permsCallback exactly.
        requestPermissionForAliases(perms, call, "permsCallback")
    }

    @PermissionCallback
    private fun permsCallback(call: PluginCall) {
        // This must list the same aliases as initialize, or the check would test different
        // permissions from those that were requested.
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf("bleS", "bleC")
        } else {
            arrayOf("loc")
        }
        // Any state other than GRANTED counts as denied, including one still to prompt. For
        // example, on API 31 with bleS granted and bleC refused, names is "bleC".
        val denied = perms.filter { getPermissionState(it) != PermissionState.GRANTED }
        if (denied.isNotEmpty()) {
            val names = denied.joinToString(", ")
            notifyListeners("log", JSObject().put("message", "初始化失败：蓝牙权限未授予($names)"))
            call.reject("蓝牙权限未授予($names)，请在系统设置中允许")
        } else {
            // Even with every permission granted, the call is rejected while the adapter is off.
            if (!manager.isBluetoothEnabled) {
                call.reject("Bluetooth is disabled")
            } else {
                call.resolve()
            }
        }
    }

    // ── 扫描 ──
    @PluginMethod
    fun scan(call: PluginCall) {
        val prefix = call.getString("namePrefix")
        // getInt gives null when the key is missing, which falls back to an 8000 ms scan.
        val timeout = call.getInt("timeoutMs")?.toLong() ?: 8000L
        val targetMac = call.getString("targetMac")
        val targetName = call.getString("targetName")
        // The parameters are read before launching, so the coroutine works only with these copies
        // and not with the call's data.
        runBridged(call) {
            val devices = manager.scan(prefix, timeout, targetMac, targetName)
            val arr = JSArray()
            devices.forEach { d ->
                arr.put(
                    JSObject()
                        .put("deviceId", d.address)
                        .put("advertisedName", d.advertisedName)
                        .put("cachedName", d.cachedName)
                        .put("name", d.advertisedName ?: d.cachedName)
                        .put("rssi", d.rssi)
                )
            }
            // name prefers the advertised name and falls back to the cached one; both raw values
            // are sent too.
            JSObject().put("devices", arr)
        }
    }

    // ── 连接 ──
    @PluginMethod
    fun connect(call: PluginCall) {
        // The early return rejects the call and exits without launching any coroutine.
        val deviceId = call.getString("deviceId") ?: return call.reject("deviceId required")
        // A missing password is passed on as an empty string, while a missing authWindowMs stays
        // null.
        val password = call.getString("authPassword") ?: ""
        val authWindowMs = call.getInt("authWindowMs")
        runBridged(call) { manager.connect(deviceId, password, authWindowMs); JSObject() }
    }

    @PluginMethod
    fun disconnect(call: PluginCall) {
        // This does not take opMutex, so it runs at once even while a bridged command holds the
        // lock.
        manager.disconnect()
        call.resolve()
    }

    // 系统层面该地址是否已绑定/已连接
    @PluginMethod
    fun getSystemLinkState(call: PluginCall) {
        val address = call.getString("address") ?: return call.reject("address required")
        val state = manager.systemLinkStateOf(address)
        // The pair's first value is reported as bonded and its second as connected.
        call.resolve(JSObject().put("bonded", state.first).put("connected", state.second))
    }

    @PluginMethod
    fun isBluetoothEnabled(call: PluginCall) {
        call.resolve(JSObject().put("enabled", manager.isBluetoothEnabled))
    }

    // ── 开启蓝牙：startActivity 弹 ACTION_REQUEST_ENABLE 系统授权框；失败时交 JS 回退跳设置 ──
    @PluginMethod
    fun requestEnableBluetooth(call: PluginCall) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
            // Activity.
            val intent = android.content.Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            emitLog("已请求系统开启蓝牙（弹授权框）")
            // requested=true only means the dialog was launched, not that the user turned
            // Bluetooth on.
            call.resolve(JSObject().put("requested", true))
        } catch (e: Throwable) {
            emitLog("请求开启蓝牙失败，交 JS 回退跳设置: ${e.message}")
            // This resolves rather than rejects, so JS reads requested=false to decide on the
            // settings-page fallback.
            call.resolve(JSObject().put("requested", false))
        }
    }

    // ── 打开系统蓝牙设置页（用户手动配对）──
    @PluginMethod
    fun openBluetoothSettings(call: PluginCall) {
        try {
            val intent = android.content.Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            emitLog("已打开系统蓝牙设置页（用户手动配对）")
            call.resolve()
        } catch (e: Throwable) {
            emitLog("打开系统蓝牙设置失败: ${e.message}")
            // Unlike requestEnableBluetooth, a failure here rejects the call.
            call.reject(e.message ?: "open bluetooth settings failed")
        }
    }

    // ── 状态 ──
    @PluginMethod
    fun queryState(call: PluginCall) {
        // 纳入 opMutex 串行化，避免与其他命令并发
        runBridged(call) { manager.queryState(); JSObject() }
    }

    // 同步当前真实连接状态。
    // probe=true(默认) 且互斥锁空闲时做主动探活；否则仅被动对账。
    @PluginMethod
    fun syncConnectionState(call: PluginCall) {
        // An absent probe flag counts as true.
        val probe = call.getBoolean("probe") ?: true
        // suspending → 走协程，不阻塞 plugin 队列
        scope.launch {
            // tryLock never waits. If a command already holds opMutex, or probe is false, only
            // passive reconciliation runs, so a probe never waits behind a long OTA or scan. The
            // finally releases the lock even if the probe throws; what it throws rejects the call.
            runCatching {
                if (probe && opMutex.tryLock()) {
                    try {
                        manager.syncConnectionState(true)
                    } finally {
                        opMutex.unlock()
                    }
                } else {
                    // 命令互斥中 / probe=false：跳过主动探活
                    manager.syncConnectionState(false)
                }
            }
                .onSuccess { call.resolve(JSObject().put("connected", it)) }
                .onFailure { call.reject(it.message ?: it.javaClass.simpleName) }
        }
    }

    @PluginMethod
    fun isConnected(call: PluginCall) {
        // This reads the manager's state directly without the lock, so it can run alongside a
        // running command.
        call.resolve(JSObject().put("connected", manager.isConnected()))
    }

    // ── 控制命令 ──
    @PluginMethod
    fun sendControlCommand(call: PluginCall) {
        val command = call.getString("command") ?: return call.reject("command required")
        runBridged(call) {
            val response = manager.sendControlCommand(command)
            JSObject().put("response", response)
        }
    }

    // ── OTA ──
    @PluginMethod
    fun startOta(call: PluginCall) {
        val b64 = call.getString("firmwareBase64") ?: return call.reject("firmwareBase64 required")
        runBridged(call) {
            // The decode runs inside the block, so malformed Base64 throws there and rejects the
            // call via runCatching; it runs only after the lock is held.
            val fw = Base64.decode(b64, Base64.DEFAULT)
            manager.startOta(fw)
            JSObject()
        }
    }

    /**
     * This sends the same logcat line and "log" event as the manager's onLog callback.
     */
    private fun emitLog(msg: String) {
        android.util.Log.d("VegaBle", msg)
        notifyListeners("log", JSObject().put("message", msg))
    }

    /**
     * Each call launches at once but waits in withLock, so a scan issued during an OTA starts only
     * when the OTA releases the lock. Whatever the block returns resolves the call. Any exception
     * rejects it with its message, or with the exception's class name when the message is null.
     */
    private fun runBridged(call: PluginCall, block: suspend () -> JSObject) {
        scope.launch {
            opMutex.withLock {
                runCatching { block() }
                    .onSuccess { call.resolve(it) }
                    .onFailure { call.reject(it.message ?: it.javaClass.simpleName) }
            }
        }
    }
}
