package com.drateto.app.ble

import android.bluetooth.BluetoothAdapter
import android.provider.Settings
import com.drateto.app.stubs.Lamp
import com.drateto.app.stubs.Page
import com.drateto.app.stubs.Radio
import com.drateto.app.stubs.Vehicle
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBluetoothManager

@RunWith(RobolectricTestRunner::class)
class VegaBleTest {
    private lateinit var page: Page
    private lateinit var radio: Radio
    private val vehicle = Vehicle(ADDRESS, "VG-ECU-01", -55, "1234")

    @Before
    fun open() {
        page = Page()
        radio = Radio(page.activity)
        radio.inRange(vehicle)
        listOf("connectionChange", "stateChange", "otaProgress").forEach { vega("addListener", """{"eventName":"$it"}""") }
    }

    private fun vega(method: String, options: String = "{}") = page.call("VegaBle", method, options)
    private fun data(method: String, options: String = "{}") = vega(method, options)!!.also { assertTrue(it.toString(), it.getBoolean("success")) }.optJSONObject("data")
    private fun error(method: String, options: String = "{}") = vega(method, options)!!.getJSONObject("error").getString("message")
    private fun connect(password: String = "1234") = vega("connect", """{"deviceId":"$ADDRESS","authPassword":"$password"}""")!!
    private fun connected() = data("isConnected").getBoolean("connected")
    private fun events(name: String) = page.events(name).map { it.toString() }

    @Test
    fun initializeAsksForTheBluetoothPermissions() {
        page.permissionAnswers += false
        assertEquals("蓝牙权限未授予(bleS, bleC)，请在系统设置中允许", error("initialize"))
        page.permissionAnswers += true
        assertTrue(vega("initialize")!!.getBoolean("success"))
        radio.switchOff()
        assertEquals("Bluetooth is disabled", error("initialize"))
    }

    @Test
    fun scanFindsByPrefixMacOrNameWithinThePagesTimeout() {
        radio.inRange(Vehicle("C4:66:77:88:99:AA", "VG-ECU-02", -80, "9999"))
        radio.inRange(Lamp("C4:00:00:00:00:01", "LEDLAMP-A", -70))
        fun scan(options: String) = data("scan", options).getJSONArray("devices").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val byPrefix = scan("""{"namePrefix":"vg","timeoutMs":3000}""")
        assertEquals(setOf(ADDRESS, "C4:66:77:88:99:AA"), byPrefix.map { it.getString("deviceId") }.toSet())
        val first = byPrefix.single { it.getString("deviceId") == ADDRESS }
        assertEquals("VG-ECU-01 VG-ECU-01 VG-ECU-01 -55", listOf("advertisedName", "cachedName", "name", "rssi").joinToString(" ") { first.getString(it) })
        assertEquals(listOf("C4:66:77:88:99:AA"), scan("""{"targetMac":"c4:66:77:88:99:aa","timeoutMs":3000}""").map { it.getString("deviceId") })
        assertEquals(listOf(ADDRESS), scan("""{"targetName":"vg-ecu-01","timeoutMs":3000}""").map { it.getString("deviceId") })
        val started = System.currentTimeMillis()
        assertEquals(0, scan("""{"namePrefix":"ZZ","timeoutMs":400}""").size)
        assertTrue(System.currentTimeMillis() - started < 4000)
    }

    @Test
    fun connectChecksThePasswordAnnouncesTheLinkAndQueriesTheState() {
        assertTrue(connect().getBoolean("success"))
        assertTrue(connected())
        page.waitFor { page.events("stateChange").firstOrNull() }
        assertEquals(listOf("""{"connected":true,"deviceId":"$ADDRESS"}"""), events("connectionChange"))
        assertEquals(listOf("""{"raw":"ECU:STATE,LOCK=1,LIGHT=0,MODE=1"}"""), events("stateChange"))
        assertEquals("deviceId required", error("connect"))
        // A radio that answers each request before the app's call has returned.
        data("disconnect")
        vehicle.answersAtOnce = true
        data("connect", """{"deviceId":"$ADDRESS","authPassword":"1234"}""")
    }

    @Test
    fun aWrongPasswordRejectsAndLeavesNothingConnected() {
        val message = connect("0000").getJSONObject("error").getString("message")
        assertEquals("authentication failed: ECU:AUTH,RESULT=22", message)
        assertFalse(connected())
        assertEquals(emptyList<String>(), events("connectionChange"))
        assertFalse(data("getSystemLinkState", """{"address":"$ADDRESS"}""").getBoolean("connected"))
    }

    @Test
    fun disconnectAndBluetoothOffAnnounceTheLoss() {
        connect()
        data("disconnect")
        assertFalse(connected())
        connect()
        radio.switchOff()
        page.waitFor { page.events("connectionChange").takeIf { it.size == 4 } }
        assertEquals(listOf(true, false, true, false), page.events("connectionChange").map { it.getBoolean("connected") })
        assertFalse(connected())
    }

    @Test
    fun getSystemLinkStateTellsWhatTheSystemKnows() {
        assertEquals("""{"bonded":true,"connected":false}""", data("getSystemLinkState", """{"address":"$ADDRESS"}""").toString())
        connect()
        assertEquals("""{"bonded":true,"connected":true}""", data("getSystemLinkState", """{"address":"$ADDRESS"}""").toString())
        assertEquals("""{"bonded":false,"connected":false}""", data("getSystemLinkState", """{"address":"not an address"}""").toString())
        assertEquals("address required", error("getSystemLinkState"))
    }

    @Test
    fun bluetoothCanBeCheckedAskedForAndSetUp() {
        assertTrue(data("isBluetoothEnabled").getBoolean("enabled"))
        assertTrue(data("requestEnableBluetooth").getBoolean("requested"))
        data("openBluetoothSettings")
        page.waitFor { page.started.takeIf { it.size == 2 } }
        assertEquals(listOf(BluetoothAdapter.ACTION_REQUEST_ENABLE, Settings.ACTION_BLUETOOTH_SETTINGS), page.started.map { it.action })
        radio.switchOff()
        assertFalse(data("isBluetoothEnabled").getBoolean("enabled"))
    }

    @Test
    fun queryStateBringsTheVehiclesStateToThePage() {
        assertEquals("not connected", error("queryState"))
        connect()
        vehicle.state["MODE"] = "3"
        data("queryState")
        val raw = page.waitFor { page.events("stateChange").getOrNull(1) }.getString("raw")
        assertEquals("ECU:STATE,LOCK=1,LIGHT=0,MODE=3", raw)
    }

    @Test
    fun controlCommandsAnswerWithTheVehiclesReplyPastStatePushes() {
        assertEquals("command required", error("sendControlCommand"))
        assertEquals("not connected", error("sendControlCommand", """{"command":"ECU:LIGHT,VAL=1#"}"""))
        connect()
        assertEquals("ECU:LIGHT,RESULT=00", data("sendControlCommand", """{"command":"ECU:LIGHT,VAL=1#"}""").getString("response"))
        assertEquals("1", vehicle.state["LIGHT"])
        assertTrue(events("stateChange").contains("""{"raw":"ECU:STATE,LOCK=1,LIGHT=1,MODE=1"}"""))
        assertEquals("ECU:HORN,RESULT=01", data("sendControlCommand", """{"command":"ECU:HORN,VAL=1#"}""").getString("response"))
    }

    @Test
    fun syncConnectionStateProbesTheLinkAndDropsADeadOne() {
        assertFalse(data("syncConnectionState").getBoolean("connected"))
        connect()
        assertTrue(data("syncConnectionState", """{"probe":true}""").getBoolean("connected"))
        ShadowBluetoothManager.reset() // the link died without a word from the radio
        assertFalse(data("syncConnectionState", """{"probe":false}""").getBoolean("connected"))
        assertFalse(connected())
        assertEquals(listOf(true, false), page.events("connectionChange").map { it.getBoolean("connected") })
    }

    @Test
    fun otaWritesTheWholeImageAndTheVehicleRebootsIntoIt() {
        assertEquals("firmwareBase64 required", error("startOta"))
        connect()
        val firmware = Random(7).nextBytes(600)
        data("startOta", JSONObject().put("firmwareBase64", java.util.Base64.getEncoder().encodeToString(firmware)).toString())
        assertArrayEquals(firmware, vehicle.image)
        assertEquals(2, vehicle.firmwareVersion)
        assertEquals(listOf(39, 78, 100, 100), page.events("otaProgress").map { it.getInt("percent") })
        page.waitFor { page.events("connectionChange").takeIf { it.size == 2 } }
        assertFalse(connected())
    }

    @Test
    fun otaStopsAtAFrameAnsweredWithAnErrorOrAnotherOpcode() {
        connect()
        fun ota(size: Int) = error("startOta", JSONObject().put("firmwareBase64", java.util.Base64.getEncoder().encodeToString(ByteArray(size))).toString())
        assertEquals("device error result=1", ota(70_000)) // more pages than the vehicle's flash
        vega("addListener", """{"eventName":"log"}""")
        page.onReceive = { message ->
            // A stray frame on the OTA channel, just as the app subscribes to it.
            val log = message.optJSONObject("data")?.optString("message").orEmpty()
            if (log.startsWith("enableNotifications ${BleUuid.OTA_NOTIFY_UUID}")) vehicle.sendOtaNotification(byteArrayOf(0, 7, 0, 0))
        }
        assertEquals("unexpected opcode: expected=2 actual=7", ota(600))
        assertEquals(1, vehicle.firmwareVersion)
    }

    companion object {
        const val ADDRESS = "4A:11:22:33:44:55"
    }
}
