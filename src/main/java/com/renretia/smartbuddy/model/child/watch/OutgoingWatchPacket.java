/*
 * Builds a packet for the watch from a command byte and a data payload, leaving the manufacture
 * byte at its default 0x00. toByteArray serialises the packet with a trailing CRC.
 */
package com.renretia.smartbuddy.model.child.watch;

import com.renretia.smartbuddy.utils.Crc16;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class OutgoingWatchPacket extends WatchPacket {

    public OutgoingWatchPacket(byte command, byte[] data) {
        this.command = command;
        this.data = data;
        // Only the low 8 bits of data.length are kept; a 10-byte payload gives 0x0A.
        this.length = (byte) data.length;
    }

    public byte[] toByteArray() {
        // manufacture, command, length, data, 2-byte CRC
        byte[] buffer = new byte[1 + 1 + 1 + data.length + 2];
        buffer[0] = manufacture;
        buffer[1] = command;
        buffer[2] = length;
        System.arraycopy(data, 0, buffer, 3, data.length);
        // The CRC covers every byte before the two checksum slots, that is, the header and the
        // data; 4129 and 0 are passed through to Crc16.crc16.
        int dataChecksum = Crc16.crc16(Arrays.copyOfRange(buffer, 0, buffer.length - 2), 4129, 0);
        // The int is laid out little-endian and only its first two bytes are copied, so a checksum
        // of 0x1234 appears as 0x34 then 0x12; crc keeps all four bytes.
        byte[] checksum = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(dataChecksum).array();
        this.crc = checksum;
        System.arraycopy(checksum, 0, buffer, buffer.length - 2, 2);
        return buffer;
    }
}
