/*
 * Converts between hex text and bytes. hexToBytes accepts either case and returns null for null,
 * empty or non-hex input; bytesToHex always writes uppercase, two digits per byte.
 */
package com.renretia.smartbuddy.utils;

import android.util.Log;

public class HexUtils {

    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static byte[] hexToBytes(String hexString){
        if(hexString==null || hexString.isEmpty()) {
            return null;
        }

        hexString=hexString.toUpperCase();

        // Half the length, rounded down, so an odd final digit is never decoded: "ABC" gives the
        // single byte 0xAB.
        int l=hexString.length()>>1;
        char chexs[] = hexString.toCharArray();

        Log.i("QnDbg","hexString.length() : "+hexString.length());
        for (int i=0; i<hexString.length();i++)
        {
            if ("0123456789ABCDEF".indexOf(chexs[i])==-1)
            {
                return null;
            }
        }

        byte h[] = new byte[l];

        for (int k=0; k<l; k++)
        {
            // The high digit is shifted left four bits and ORed with the low digit: "1F" gives 16
            // + 15 = 31.
            h[k]= (byte) (((hexDigitValue(chexs[2*k]) << 4) | hexDigitValue(chexs[2*k+1])) & 0xFF);
        }

        return h;
    }

    private static byte hexDigitValue (char hexDigit)
    {
        return (byte)"0123456789ABCDEF".indexOf(hexDigit);
    }

    public static String bytesToHex (byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // The mask turns byte -1 into 255, which is written as "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * The value in uppercase hex, padded with a leading zero to whole bytes: 3 gives "03" and 300
     * gives "012C".
     */
    public static String toHex(int value) {
        String hex = Integer.toHexString(value).toUpperCase();
        return hex.length() % 2 == 0 ? hex : "0" + hex;
    }
}
