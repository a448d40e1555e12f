package com.drateto.app.ble

/** One BLE scan hit: device address, advertised and cached names, and signal strength. */
data class VegaScanHit(
    val address: String,
    val advertisedName: String?,
    val cachedName: String?,
    val rssi: Int,
)
