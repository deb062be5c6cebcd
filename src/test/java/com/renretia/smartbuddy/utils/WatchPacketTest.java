/*
 * Plain JUnit checks of the watch encoding, run with no Robolectric runner. They cover Crc16
 * against known check values, a switch packet's bytes, and the repeat-day mask of
 * WatchPacketFactory.instance.
 */
package com.renretia.smartbuddy.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renretia.smartbuddy.model.child.alarm.CheckableItem;
import com.renretia.smartbuddy.model.child.watch.OutgoingWatchPacket;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;

/** The watch wire format: CRC-16, packet frames and the alarm repeat-day mask. */
public class WatchPacketTest {

    @Test
    public void crc16MatchesTheCcittCheckValues() {
        byte[] digits = "123456789".getBytes(StandardCharsets.US_ASCII);
        // The same polynomial gives different sums for start values 0 and 0xFFFF, so the third
        // argument is the initial register.
        assertEquals(0x31C3, Crc16.crc16(digits, 0x1021, 0));
        assertEquals(0x29B1, Crc16.crc16(digits, 0x1021, 0xFFFF));
    }

    @Test
    public void aPacketIsFramedWithItsLengthAndALowByteFirstCrc() {
        OutgoingWatchPacket packet = WatchPacketFactory.instance.switchPacket(true);

        byte[] bytes = packet.toByteArray();

        byte[] header = {0x00, 0x30, 0x02, 0x01, 0x00};
        int crc = Crc16.crc16(header, 0x1021, 0);
        // The CRC is taken over the five header bytes and appended low byte first, then the high
        // byte.
        assertArrayEquals(new byte[]{0x00, 0x30, 0x02, 0x01, 0x00, (byte) crc, (byte) (crc >> 8)}, bytes);
    }

    @Test
    public void repeatDaysRoundTripThroughTheBitMask() {
        ArrayList<CheckableItem> days = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            days.add(new CheckableItem(i, "d" + i, i >= 1 && i <= 5));
        }

        int withSnooze = WatchPacketFactory.instance.encodeRepeat(true, days);
        int withoutSnooze = WatchPacketFactory.instance.encodeRepeat(false, days);

        // The five checked items give the low five bits, 31. The flag adds 128 when true (128 + 31
        // = 159) and 256 when false (256 + 31 = 287).
        assertEquals(159, withSnooze);
        assertEquals(287, withoutSnooze);
        assertTrue(WatchPacketFactory.instance.isOn(withSnooze));
        assertFalse(WatchPacketFactory.instance.isOn(withoutSnooze));
        ArrayList<CheckableItem> decoded = WatchPacketFactory.instance.toDays(withSnooze);
        for (int i = 0; i < 7; i++) {
            assertEquals("day " + i, days.get(i).isChecked(), decoded.get(i).isChecked());
        }
        // An empty list with the flag on gives the flag bit alone.
        assertEquals(128, WatchPacketFactory.instance.encodeRepeat(true, new ArrayList<CheckableItem>()));
    }
}
