// Stand-in for the phone's Bluetooth radio, and the common part of the stand-in BLE peripherals,
// on Robolectric's Bluetooth shadows: devices come into range with an advertisement, accept GATT
// connections, and deliver every GATT callback after the app's call returns, as a radio does (or,
// when a test asks, inside the app's call, as a fast radio may).
package com.drateto.app.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothManager

class Radio(private val context: Context) {
    private val manager = context.getSystemService(BluetoothManager::class.java)!!
    val adapter: BluetoothAdapter = manager.adapter
    private val linked = mutableSetOf<Peripheral>()

    init {
        shadowOf(adapter).setEnabled(true)
    }

    /** The device starts advertising within reach. */
    fun inRange(peripheral: Peripheral) {
        peripheral.attach(this)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(peripheral.device, advertisement(peripheral.name), peripheral.rssi, 0),
        )
    }

    /** Bluetooth switched off: every link drops and the system says so. */
    fun switchOff() {
        shadowOf(adapter).setEnabled(false)
        linked.toList().forEach { it.drop() }
        for (state in intArrayOf(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF)) {
            context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        }
    }

    /** Keeps BluetoothManager's list of connected GATT devices in step with the links. */
    internal fun link(peripheral: Peripheral, up: Boolean) {
        if (up) linked += peripheral else linked -= peripheral
        ShadowBluetoothManager.reset()
        linked.forEach { shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, it.device) }
    }

    private fun advertisement(name: String): ScanRecord {
        val bytes = name.toByteArray()
        // Flags (LE general discoverable), then the complete local name.
        val data = byteArrayOf(2, 0x01, 0x06, (bytes.size + 1).toByte(), 0x09) + bytes
        val parse = ScanRecord::class.java.getDeclaredMethod("parseFromBytes", ByteArray::class.java)
        return parse.invoke(null, data) as ScanRecord
    }
}

abstract class Peripheral(val address: String, val name: String, val rssi: Int) {
    lateinit var device: BluetoothDevice
    private lateinit var radio: Radio
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private val main = Handler(Looper.getMainLooper())

    /** The radio hands the app each callback inside the app's own call, before that call returns. */
    var answersAtOnce = false

    /** The link drops when the app writes a descriptor, before the peripheral answers it. */
    var dropsOnSubscribe = false

    protected abstract val services: List<BluetoothGattService>

    /** What the peripheral does with bytes that the app wrote to one of its characteristics. */
    protected abstract fun onWrite(characteristic: BluetoothGattCharacteristic, value: ByteArray)

    protected open fun describe(device: BluetoothDevice) {}

    internal fun attach(radio: Radio) {
        this.radio = radio
        device = radio.adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE)
        describe(device)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
    }

    /** Accepts the connection that the app's connectGatt asked for. */
    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        app = shadow.gattCallback
        this.gatt = gatt
        shadow.gattCallback = air
        for (service in services) {
            shadow.addDiscoverableService(service)
            service.characteristics.forEach { shadow.allowCharacteristicNotification(it) }
        }
        radio.link(this, true)
        shadow.notifyConnection(address)
    }

    /** The link drops from this side (out of reach, reboot, radio off). */
    fun drop() {
        radio.link(this, false)
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
    }

    protected fun notify(characteristic: BluetoothGattCharacteristic, value: ByteArray) =
        deliver { g, cb -> cb.onCharacteristicChanged(g, characteristic, value) }

    /** Hands a callback to the app later on (or at once), unless the app has closed that GATT client by then. */
    private fun deliver(callback: (BluetoothGatt, BluetoothGattCallback) -> Unit) {
        val g = gatt ?: return
        val cb = app ?: return
        val hand = Runnable { if (!shadowOf(g).isClosed) callback(g, cb) }
        if (answersAtOnce) hand.run() else main.post(hand)
    }

    /** Takes what Robolectric's GATT shadow reports inside the app's call. */
    private val air = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) radio.link(this@Peripheral, false)
            deliver { _, cb -> cb.onConnectionStateChange(g, status, newState) }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) =
            deliver { _, cb -> cb.onServicesDiscovered(g, status) }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) =
            deliver { _, cb -> cb.onMtuChanged(g, minOf(mtu, MAX_MTU), status) }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
            if (dropsOnSubscribe) drop() else deliver { _, cb -> cb.onDescriptorWrite(g, d, status) }

        // The peripheral acts on the bytes before the app hears that they were taken: a vehicle
        // that reboots on its reboot frame drops the link first.
        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            onWrite(c, c.value.copyOf())
            deliver { _, cb -> cb.onCharacteristicWrite(g, c, status) }
        }
    }

    companion object {
        const val MAX_MTU = 247
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
            BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                characteristics.forEach { addCharacteristic(it) }
            }

        fun characteristic(uuid: UUID, properties: Int) =
            BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
                if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                    addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
                }
            }
    }
}
