// Stand-in for the vehicle's BLE module: the ECU's text protocol on service fff0 / characteristic
// fff3 (password check, state, settings) and the Freqchip OTA service, answered from its own state.
package com.drateto.app.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.zip.CRC32
import org.robolectric.Shadows.shadowOf

/**
 * Answers writes on its characteristics with notifications built from its own state. Text commands
 * on the control characteristic get a reply: AUTH is checked against the constructor's password,
 * and a known setting is stored and pushed as a full state message before its result. Binary
 * frames on the OTA characteristic drive a small flash model: only erased bytes take writes, and a
 * reboot whose length and CRC32 match copies the image, increments the version and calls drop.
 */
class Vehicle(address: String, name: String, rssi: Int, private val password: String) :
    Peripheral(address, name, rssi) {

    /** The ECU's settings, sent whole in each state message. */
    val state = linkedMapOf("LOCK" to "1", "LIGHT" to "0", "MODE" to "1")
    var firmwareVersion = 1
        private set
    var image = ByteArray(0)
        private set
    private val flash = ByteArray(FLASH_SIZE)

    private val control = characteristic(uuid("0000fff3-0000-1000-8000-00805f9b34fb"), PROPERTY_WRITE or PROPERTY_NOTIFY)
    private val otaRx = characteristic(uuid("01ff0000-0000-0000-0000-00000000f002"), PROPERTY_WRITE)
    private val otaNotify = characteristic(uuid("02ff0000-0000-0000-0000-00000000f002"), PROPERTY_NOTIFY)
    override val services = listOf(
        service(uuid("0000fff0-0000-1000-8000-00805f9b34fb"), control),
        service(uuid("00fe0000-0000-0000-0000-00000000f002"), otaRx, otaNotify),
    )

    override fun describe(device: BluetoothDevice) = shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)

    override fun onWrite(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        if (characteristic === otaRx) return ota(ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN))
        val text = String(value).trim().removeSuffix("#")
        val name = text.removePrefix("ECU:").substringBefore(',')
        val reply = when {
            text == "ECU:STATE_GET" -> stateMessage()
            name == "AUTH" -> "ECU:AUTH,RESULT=" + if (text.substringAfter("PWD=") == password) "00" else "22"
            name == "BLE_OTA" && text.endsWith(",VAL=1") -> "ECU:BLE_OTA,RESULT=00"
            name in state && ",VAL=" in text -> {
                state[name] = text.substringAfter(",VAL=")
                // A change is pushed to the phone as a new state before the command's result.
                notify(control, stateMessage().toByteArray())
                "ECU:$name,RESULT=00"
            }
            else -> "ECU:$name,RESULT=01"
        }
        notify(control, reply.toByteArray())
    }

    private fun stateMessage() = "ECU:STATE," + state.entries.joinToString(",")

    /** A notification on the OTA channel that answers no frame (a late or stray one). */
    fun sendOtaNotification(frame: ByteArray) = notify(otaNotify, frame)

    /** One Freqchip frame: opcode, u16 length, payload; answered with result, opcode, u16 length, payload. */
    private fun ota(frame: ByteBuffer) {
        val opcode = frame.get().toInt() and 0xFF
        frame.short
        var result = 0
        val payload = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
        when (opcode) {
            READ_FW_VERSION -> payload.putInt(firmwareVersion)
            GET_STORAGE_BASE -> payload.putInt(STORAGE_BASE)
            PAGE_ERASE -> {
                val page = frame.int - STORAGE_BASE
                if (page < 0 || page % PAGE != 0 || page >= FLASH_SIZE) result = 1
                else flash.fill(ERASED, page, page + PAGE)
            }
            WRITE_DATA -> {
                val at = frame.int - STORAGE_BASE
                val length = frame.short.toInt() and 0xFFFF
                // Flash takes data only where it has been erased.
                if (at < 0 || at + length > FLASH_SIZE || (at until at + length).any { flash[it] != ERASED }) result = 1
                else frame.get(flash, at, length)
            }
            REBOOT -> {
                val length = frame.int
                val crc = CRC32().apply { update(flash, 0, length.coerceIn(0, FLASH_SIZE)) }.value.toInt()
                if (length in 1..FLASH_SIZE && crc == frame.int) {
                    image = flash.copyOf(length)
                    firmwareVersion++
                    return drop()
                }
                result = 1
            }
            else -> result = 1
        }
        val body = payload.array().copyOf(payload.position())
        val answer = ByteBuffer.allocate(4 + body.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(result.toByte()).put(opcode.toByte()).putShort(body.size.toShort()).put(body)
        notify(otaNotify, answer.array())
    }

    private companion object {
        const val GET_STORAGE_BASE = 0x01
        const val READ_FW_VERSION = 0x02
        const val PAGE_ERASE = 0x03
        const val WRITE_DATA = 0x05
        const val REBOOT = 0x09
        const val STORAGE_BASE = 0x00020000
        const val PAGE = 4096
        const val FLASH_SIZE = 16 * PAGE
        const val ERASED = 0xFF.toByte()

        fun uuid(text: String): UUID = UUID.fromString(text)
    }
}
