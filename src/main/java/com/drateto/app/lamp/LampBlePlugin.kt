/*
 * Exposes a Bluetooth LE lamp manager to the web layer as promise methods and listener events.
 * load builds the manager with callbacks that forward its log, connection and feedback
 * notifications to JS listeners, so every other method relies on load having run first. initialize
 * asks for the permissions that fit the Android version, and its callback checks the grants and
 * whether Bluetooth is on. scan, connect and write run on an IO coroutine scope behind one mutex,
 * while disconnect and isConnected call the manager directly on the caller's thread.
 */
package com.drateto.app.lamp

import android.Manifest
import android.os.Build
import android.util.Base64
import android.util.Log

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

// 把 LampBleManager 桥接到 Capacitor Bridge。
//   promise：initialize / scan / connect / disconnect / isConnected / write
//   事件：log（{message}）/ connectionChange（{connected,deviceId?}）/ lampFeedback（{hex}）
//
// @CapacitorPlugin name="LampBle"，前端通过 registerPlugin('LampBle') 调用：
//   const LampBle = registerPlugin('LampBle')
//
// 线程模型：本类把 suspend 操作串到 IO 协程。
@CapacitorPlugin(
    name = "LampBle",
    permissions = [
        Permission(alias = "bleS", strings = [Manifest.permission.BLUETOOTH_SCAN]),
        Permission(alias = "bleC", strings = [Manifest.permission.BLUETOOTH_CONNECT]),
        Permission(alias = "loc", strings = [Manifest.permission.ACCESS_FINE_LOCATION]),
    ],
)
class LampBlePlugin : Plugin() {

    /**
     * Assigned only in load, so touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var manager: LampBleManager
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others, and
     * handleOnDestroy cancels the scope as a whole.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 串行化所有经 runBridged 的 BLE 操作（扫描/连接/写）
    private val opMutex = Mutex()

    private fun emitLog(msg: String) {
        // 镜像到系统日志
        Log.d("LampBle", msg)
        val payload = JSObject().put("message", msg)
        notifyListeners("log", payload)
    }

    override fun load() {
        manager = LampBleManager(
            context = context,
            onLog = { msg -> emitLog(msg) },
            onConnectionChange = { connected, deviceId ->
                val payload = JSObject().put("connected", connected)
                if (deviceId != null) payload.put("deviceId", deviceId)
                notifyListeners("connectionChange", payload)
            },
            onFeedback = { hex ->
                notifyListeners("lampFeedback", JSObject().put("hex", hex))
            },
        )
    }

    // The activity is going away: drop the lamp's link and stop the operations still running.
    override fun handleOnDestroy() {
        manager.disconnect()
        scope.cancel()
    }

    @PluginMethod
    fun initialize(call: PluginCall) {
        // Android 12 and later use the dedicated scan and connect permissions, while older
        // versions need fine location for BLE scanning.
        val aliases = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf("bleS", "bleC")
        } else {
            arrayOf("loc")
        }
        requestPermissionForAliases(aliases, call, "permsCallback")
    }

    @PermissionCallback
    private fun permsCallback(call: PluginCall) {
        val required = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf("bleS", "bleC")
        } else {
            listOf("loc")
        }
        // Each alias is checked again, so a partial grant still fails; for example, if bleS is
        // granted and bleC is denied, the rejection names only "bleC".
        val notGranted = required.filter { getPermissionState(it) != PermissionState.GRANTED }
        if (notGranted.isNotEmpty()) {
            val names = notGranted.joinToString(", ")
            emitLog("初始化失败：蓝牙权限未授予($names)")
            call.reject("蓝牙权限未授予($names)，请在系统设置中允许")
            return
        }
        // Having the permissions is not enough, so resolving means both the grants and the adapter
        // check passed.
        if (!manager.isBluetoothEnabled) {
            emitLog("初始化失败：系统蓝牙未开启")
            call.reject("Bluetooth is disabled")
            return
        }
        call.resolve()
    }

    @PluginMethod
    fun scan(call: PluginCall) {
        // A missing timeoutMs falls back to 6000 ms, and a given value such as 10000 becomes
        // 10000L for the manager.
        val timeoutMs = call.getInt("timeoutMs")?.toLong() ?: 6000L
        runBridged(call) {
            val results = manager.scan(timeoutMs)
            val arr = JSArray()
            for (r in results) {
                arr.put(
                    JSObject()
                        .put("deviceId", r.address)
                        .put("name", r.name)
                        .put("rssi", r.rssi)
                )
            }
            JSObject().put("devices", arr)
        }
    }

    @PluginMethod
    fun connect(call: PluginCall) {
        val deviceId = call.getString("deviceId")
        // The call is rejected before anything is launched, so a bad call never waits on the
        // mutex.
        if (deviceId == null) {
            call.reject("deviceId required")
            return
        }
        runBridged(call) {
            manager.connect(deviceId)
            JSObject()
        }
    }

    @PluginMethod
    fun disconnect(call: PluginCall) {
        // Not routed through runBridged, so it can run while a scan or connect still holds the
        // mutex.
        manager.disconnect()
        call.resolve()
    }

    @PluginMethod
    fun isConnected(call: PluginCall) {
        // Answers at once from the manager's current state, without a coroutine or the lock.
        call.resolve(JSObject().put("connected", manager.isConnected()))
    }

    @PluginMethod
    fun write(call: PluginCall) {
        val b64 = call.getString("dataBase64")
        if (b64 == null) {
            call.reject("dataBase64 required")
            return
        }
        runBridged(call) {
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            // 解码或写入失败的异常被 runBridged 接住、走 reject 路径
            manager.write(bytes)
            JSObject()
        }
    }

    /**
     * Returns at once, and the call settles later on the IO thread: the block's JSObject becomes
     * the resolved value, so connect and write resolve with an empty object.
     */
    private fun runBridged(call: PluginCall, block: suspend () -> JSObject) {
        scope.launch {
            // withLock releases the mutex even when block throws, so one failed operation does not
            // stall the ones queued behind it.
            opMutex.withLock {
                // runCatching 捕获所有异常，失败时以异常消息（无消息则用类名）reject
                runCatching { block() }
                    .onSuccess { call.resolve(it) }
                    .onFailure { call.reject(it.message ?: it.javaClass.simpleName) }
            }
        }
    }
}
