package com.renretia.smartbuddy.utils;

/**
 * Class for calculating CRC16 checksum given an array of bytes.
 */

public class Crc16 {

    /**
     * Main method to calculate the CRC16 checksum of some sequence of bytes, given the Polynomial and an initial CRC.
     *
     * @param bArray The sequence of bytes to calculate the CRC16.
     * @param polynomial The polynomial.
     * @param initialValue  The initial CRC value.
     * @return The CRC16 checksum
     */
    public static int crc16(final byte[] bArray, final int polynomial, final int initialValue) {

        int crc = initialValue;

        for (byte bArrayElement : bArray) {

            byte b = bArrayElement;

            for (int j = 0; j < 8; j++) {

                // Takes the data bit MSB first and XORs it with the current top CRC bit; the
                // polynomial is applied when they differ.
                boolean bit = ((b >> (7 - j) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);

                // crc is an int, so higher bits build up across iterations; only the final mask
                // drops them.
                crc <<= 1;

                if (c15 ^ bit) crc ^= polynomial;
            }
        }

        return crc &= 0xffff;
    }
}
