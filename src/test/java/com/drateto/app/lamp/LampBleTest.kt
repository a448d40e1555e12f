package com.drateto.app.lamp

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import com.drateto.app.stubs.Lamp
import com.drateto.app.stubs.Page
import com.drateto.app.stubs.Radio
import com.drateto.app.stubs.Vehicle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LampBleTest {
    private lateinit var page: Page
    private lateinit var radio: Radio
    private val weak = Lamp("C4:00:00:00:00:01", "LEDLAMP-A", -70)
    private val strong = Lamp("C4:00:00:00:00:02", "LEDLAMP-B", -45)
    private val vehicle = Vehicle("4A:11:22:33:44:55", "VG-ECU-01", -50, "1234")

    @Before
    fun open() {
        page = Page()
        radio = Radio(page.activity)
        listOf(weak, strong, vehicle).forEach { radio.inRange(it) }
        listOf("connectionChange", "lampFeedback").forEach { lamp("addListener", """{"eventName":"$it"}""") }
    }

    private fun lamp(method: String, options: String = "{}") = page.call("LampBle", method, options)
    private fun data(method: String, options: String = "{}") = lamp(method, options)!!.also { assertTrue(it.toString(), it.getBoolean("success")) }.optJSONObject("data")
    private fun error(method: String, options: String = "{}") = lamp(method, options)!!.getJSONObject("error").getString("message")
    private fun connected() = data("isConnected").getBoolean("connected")

    @Test
    fun initializeResolvesOnceBluetoothIsAllowed() {
        page.permissionAnswers += true
        assertTrue(lamp("initialize")!!.getBoolean("success"))
    }

    @Test
    fun scanKeepsOnlyLampsStrongestFirstWithinThePagesTimeout() {
        val started = System.currentTimeMillis()
        val devices = data("scan", """{"timeoutMs":500}""").getJSONArray("devices")
        assertTrue(System.currentTimeMillis() - started < 4000)
        assertEquals(
            listOf("C4:00:00:00:00:02 LEDLAMP-B -45", "C4:00:00:00:00:01 LEDLAMP-A -70"),
            (0 until devices.length()).map { i -> devices.getJSONObject(i).let { "${it["deviceId"]} ${it["name"]} ${it["rssi"]}" } },
        )
    }

    @Test
    fun connectedLampTakesFramesAndFeedsBack() {
        data("connect", """{"deviceId":"${strong.address}"}""")
        assertTrue(connected())
        data("write", """{"dataBase64":"oQAABw=="}""")
        data("write", """{"dataBase64":"ogEC"}""")
        assertArrayEquals(byteArrayOf(0xA1.toByte(), 0, 0, 7), strong.frames[0])
        assertEquals(2, strong.frames.size)
        page.waitFor { page.events("lampFeedback").takeIf { it.size == 2 } }
        assertEquals(listOf("A1 00 00 07", "A2 01 02"), page.events("lampFeedback").map { it.getString("hex") })
        data("disconnect")
        assertFalse(connected())
        assertEquals(
            listOf("""{"connected":true,"deviceId":"${strong.address}"}""", """{"connected":false,"deviceId":"${strong.address}"}"""),
            page.events("connectionChange").map { it.toString() },
        )
        // Closing the app drops the lamp's link.
        data("connect", """{"deviceId":"${strong.address}"}""")
        page.lifecycle.pause().stop().destroy()
        assertEquals(emptyList<Any>(), page.activity.getSystemService(BluetoothManager::class.java)!!.getConnectedDevices(BluetoothProfile.GATT))
    }

    @Test
    fun writesAndDevicesThatAreNotTheLampsAreRefused() {
        assertEquals("车灯未连接", error("write", """{"dataBase64":"oQAABw=="}"""))
        assertEquals("dataBase64 required", error("write"))
        assertEquals("deviceId required", error("connect"))
        assertEquals("未找到车灯特征 fff4", error("connect", """{"deviceId":"${vehicle.address}"}"""))
        assertFalse(connected())
        // A lamp that drops the link while the app subscribes to its feedback.
        strong.dropsOnSubscribe = true
        assertEquals("已断开", error("connect", """{"deviceId":"${strong.address}"}"""))
        assertFalse(connected())
        assertTrue(page.events("connectionChange").none { it.getBoolean("connected") })
    }

    @Test
    fun disconnectStopsARunningScanBeforeItsTimeIsUp() {
        val scanner = shadowOf(radio.adapter.bluetoothLeScanner)
        val scan = page.post("LampBle", "scan", """{"timeoutMs":3000}""")
        page.waitFor { scanner.scanCallbacks.firstOrNull() }
        data("disconnect")
        assertTrue(scanner.scanCallbacks.isEmpty())
        // The scan still answers, at its time, with what it had found.
        assertEquals(2, page.reply(scan).getJSONObject("data").getJSONArray("devices").length())
    }
}
