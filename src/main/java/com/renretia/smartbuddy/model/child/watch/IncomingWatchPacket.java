/*
 * Parses a raw watch packet laid out as a manufacture byte, a command byte, a length byte, that
 * many data bytes and a 2-byte CRC.
 */
package com.renretia.smartbuddy.model.child.watch;

public class IncomingWatchPacket extends WatchPacket {

    public IncomingWatchPacket(byte[] buffer) {
        // If the buffer is too short, the exception is caught and the remaining fields keep their
        // earlier state. For example, a 5-byte buffer with length 4 ends with a zeroed 4-byte data
        // array and a null crc.
        try {
            this.manufacture = buffer[0];
            this.command = buffer[1];
            this.length = buffer[2];
            this.data = new byte[this.length];
            System.arraycopy(buffer, 3, this.data, 0, this.length);
            this.crc = new byte[2];
            System.arraycopy(buffer, 3 + this.length, this.crc, 0, 2);
        }catch (IndexOutOfBoundsException ex) {
        }
    }
}
