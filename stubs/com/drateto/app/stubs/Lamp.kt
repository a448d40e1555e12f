// Stand-in for the LED lamp: service fff0 with characteristic fff4, which acknowledges each frame
// written to it and notifies it back, as the lamp's feedback.
package com.drateto.app.stubs

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import java.util.UUID

class Lamp(address: String, name: String, rssi: Int) : Peripheral(address, name, rssi) {
    /** The frames the lamp got, in order. */
    val frames = mutableListOf<ByteArray>()

    private val fff4 = characteristic(UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb"), PROPERTY_WRITE or PROPERTY_NOTIFY)
    override val services = listOf(service(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), fff4))

    override fun onWrite(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        frames += value
        notify(fff4, value)
    }
}
