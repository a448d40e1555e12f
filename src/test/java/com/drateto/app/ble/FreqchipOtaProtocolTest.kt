package com.drateto.app.ble

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class FreqchipOtaProtocolTest {
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun framesAreOpcodeLittleEndianLengthAndPayload() {
        assertArrayEquals(bytes(0x02, 0, 0), FreqchipOtaProtocol.buildReadFirmwareVersion())
        assertArrayEquals(bytes(0x03, 4, 0, 0x00, 0x10, 0x02, 0x00), FreqchipOtaProtocol.buildPageErase(0x21000))
        assertArrayEquals(
            bytes(0x05, 9, 0, 0x00, 0x10, 0x00, 0x00, 3, 0, 0xA, 0xB, 0xC),
            FreqchipOtaProtocol.buildWriteData(0x1000, bytes(0xA, 0xB, 0xC)),
        )
        assertArrayEquals(
            bytes(0x09, 8, 0, 0x58, 0x02, 0, 0, 0x26, 0x39, 0xF4, 0xCB),
            FreqchipOtaProtocol.buildReboot(600, FreqchipOtaProtocol.crc32("123456789".toByteArray())),
        )
    }

    @Test
    fun responsesAreParsedEvenWhenShorterThanTheyDeclare() {
        val base = FreqchipOtaProtocol.parseResponse(bytes(0, 0x01, 4, 0, 0x00, 0x00, 0x02, 0x00))
        assertEquals(listOf(0, 1, 4), listOf(base.result, base.opcode, base.payloadLength))
        assertEquals(0x20000, FreqchipOtaProtocol.parseUint32(base.payload))
        val cut = FreqchipOtaProtocol.parseResponse(bytes(3, 0x05, 6, 0, 0x11, 0x22))
        assertEquals(6, cut.payloadLength)
        assertArrayEquals(bytes(0x11, 0x22, 0, 0, 0, 0), cut.payload)
        assertThrows(IllegalArgumentException::class.java) { FreqchipOtaProtocol.parseResponse(bytes(0, 1, 0)) }
        assertThrows(IllegalArgumentException::class.java) { FreqchipOtaProtocol.parseUint32(bytes(1, 2, 3)) }
    }
}
