/*
 * Builds and parses little-endian OTA frames. Each request is one opcode byte, a 16-bit payload
 * length, then the payload. The erase, write and reboot builders pack their addresses and sizes
 * into a payload and share buildPacket. parseResponse reads replies as result, opcode, 16-bit
 * length and payload, and crc32 supplies the checksum that the reboot frame carries.
 */
package com.drateto.app.ble

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

/**
 * Freqchip OTA framing (little-endian).
 */
object FreqchipOtaProtocol {
    const val OTA_CMD_GET_STR_BASE = 0x01
    const val OTA_CMD_READ_FW_VER = 0x02
    const val OTA_CMD_PAGE_ERASE = 0x03
    const val OTA_CMD_WRITE_DATA = 0x05
    const val OTA_CMD_REBOOT = 0x09

    const val OTA_RSP_SUCCESS = 0x00

    data class OtaResponse(
        val result: Int,
        val opcode: Int,
        val payloadLength: Int,
        val payload: ByteArray,
    )

    fun buildReadFirmwareVersion(): ByteArray = buildPacket(OTA_CMD_READ_FW_VER, byteArrayOf())

    fun buildGetStorageBase(): ByteArray = buildPacket(OTA_CMD_GET_STR_BASE, byteArrayOf())

    fun buildPageErase(baseAddress: Int): ByteArray {
        val payload = ByteBuffer.allocate(4)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(baseAddress)
            .array()
        return buildPacket(OTA_CMD_PAGE_ERASE, payload)
    }

    fun buildWriteData(baseAddress: Int, chunk: ByteArray): ByteArray {
        // The payload is a 4-byte address, a 2-byte chunk size, then the chunk. For example, a
        // 16-byte chunk gives a 22-byte payload and a 25-byte frame.
        val payload = ByteBuffer.allocate(4 + 2 + chunk.size)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(baseAddress)
            .putShort(chunk.size.toShort())
            .put(chunk)
            .array()
        return buildPacket(OTA_CMD_WRITE_DATA, payload)
    }

    /**
     * The crc32 Long is narrowed to its low 32 bits by toInt, so a value from crc32() loses no
     * bits.
     */
    fun buildReboot(firmwareLength: Int, crc32: Long): ByteArray {
        val payload = ByteBuffer.allocate(8)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(firmwareLength)
            .putInt(crc32.toInt())
            .array()
        return buildPacket(OTA_CMD_REBOOT, payload)
    }

    fun parseResponse(data: ByteArray): OtaResponse {
        // Data shorter than the four header bytes throws IllegalArgumentException.
        require(data.size >= 4) { "OTA response too short: ${data.size}" }
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        val result = buffer.get().toInt() and 0xFF
        val opcode = buffer.get().toInt() and 0xFF
        // The mask reads the length as unsigned, from 0 to 65535.
        val length = buffer.short.toInt() and 0xFFFF
        val payload = ByteArray(length)
        // Copy only the bytes actually present; the declared length may exceed them.
        val available = minOf(length, data.size - 4)
        if (available > 0) {
            buffer.get(payload, 0, available)
        }
        // payloadLength keeps the declared length, so payload bytes past the received data stay
        // zero.
        return OtaResponse(result, opcode, length, payload)
    }

    fun parseUint32(payload: ByteArray, offset: Int = 0): Int {
        require(payload.size >= offset + 4) { "payload too short for uint32" }
        // This reads a signed Int, so values above 0x7FFFFFFF come out negative.
        return ByteBuffer.wrap(payload, offset, 4).order(ByteOrder.LITTLE_ENDIAN).int
    }

    fun crc32(bytes: ByteArray): Long {
        val crc = CRC32()
        crc.update(bytes)
        return crc.value and 0xFFFFFFFFL
    }

    /**
     * The frame is 3 header bytes plus the payload, and toByte and toShort keep only the low 8 and
     * 16 bits.
     */
    private fun buildPacket(opcode: Int, payload: ByteArray): ByteArray {
        val frame = ByteBuffer.allocate(3 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
        frame.put(opcode.toByte())
        frame.putShort(payload.size.toShort())
        frame.put(payload)
        return frame.array()
    }
}
