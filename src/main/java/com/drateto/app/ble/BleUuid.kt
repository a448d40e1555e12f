package com.drateto.app.ble

import java.util.UUID

/**
 * GATT UUIDs. Control channel uses 16-bit UUIDs on the standard base; OTA uses explicit 128-bit UUIDs.
 */
object BleUuid {
    /** Control service (standard base UUID). */
    val CONTROL_SERVICE_UUID: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")

    val CONTROL_CHAR_UUID: UUID = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb")

    /** OTA primary service. */
    val OTA_SERVICE_UUID: UUID = UUID.fromString("00fe0000-0000-0000-0000-00000000f002")

    /** Alternate OTA service UUID on the 02f0 base. */
    val OTA_SERVICE_UUID_ALT: UUID = UUID.fromString("02f00000-0000-0000-0000-00000000fe00")

    /**
     * TX, RX and notify UUIDs come in primary/alternate pairs matching the two OTA service bases.
     */
    val OTA_TX_UUID: UUID = UUID.fromString("00ff0000-0000-0000-0000-00000000f002")
    val OTA_TX_UUID_ALT: UUID = UUID.fromString("02f00000-0000-0000-0000-00000000ff00")

    val OTA_RX_UUID: UUID = UUID.fromString("01ff0000-0000-0000-0000-00000000f002")
    val OTA_RX_UUID_ALT: UUID = UUID.fromString("02f00000-0000-0000-0000-00000000ff01")

    val OTA_NOTIFY_UUID: UUID = UUID.fromString("02ff0000-0000-0000-0000-00000000f002")
    val OTA_NOTIFY_UUID_ALT: UUID = UUID.fromString("02f00000-0000-0000-0000-00000000ff02")

    /** OTA candidates in order: primary first, then alternate. */
    val OTA_RX_UUID_CANDIDATES: List<UUID> = listOf(OTA_RX_UUID, OTA_RX_UUID_ALT)
    /**
     * Order matters: callers trying these in sequence get the primary UUID before the alternate.
     */
    val OTA_NOTIFY_UUID_CANDIDATES: List<UUID> = listOf(OTA_NOTIFY_UUID, OTA_NOTIFY_UUID_ALT)

    /**
     * Standard Client Characteristic Configuration Descriptor, which is written to enable
     * notifications on a characteristic.
     */
    val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
}
