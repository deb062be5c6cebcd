/*
 * Static helpers used across the app: network and package checks, RSA-OAEP encryption of secrets
 * under a key given as hex modulus and exponent, number and date formatting, hashing, UTF-8
 * conversion that wipes its temporary buffers, input tinting, string sanitizing and email
 * validation. rsaEncryptChars relies on encodeUtf8, and the two hex-suffix methods use HexUtils to
 * decode and re-encode the text after the last colon. No method keeps state between calls.
 */
package com.renretia.smartbuddy.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.nets.smartbuddy.R;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class CommonUtils {

    /**
     * Returns false when the context is null, the connectivity service is unavailable or there is
     * no active network; a network that is still connecting already counts as available.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connManager = (context != null) ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo networkInfo =  (connManager != null) ? connManager.getActiveNetworkInfo() : null;
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * Parses modulus and exponent as hexadecimal, builds an RSA public key from them and encrypts
     * the password with OAEP padding over SHA-256; the ciphertext comes back Base64-encoded with
     * no line breaks. The password becomes bytes through the platform default charset, and a
     * malformed hex string throws NumberFormatException before the try block is reached.
     */
    public static String rsaEncrypt(String modulus, String exponent, String pwd) {
        BigInteger mod = new BigInteger(modulus, 16);
        BigInteger exp = new BigInteger(exponent, 16);
        byte[] result = null;
        try {
            RSAPublicKeySpec pubkey = new RSAPublicKeySpec(mod, exp);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(pubkey);
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPwithSHA-256andMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            result = cipher.doFinal(pwd.getBytes());
        } catch (Exception ignored) {

        }
        return new String(Base64.encode(result, Base64.NO_WRAP));
    }

    /**
     * Same encryption as rsaEncrypt, but the secret arrives as a char array and is converted to
     * UTF-8 through encodeUtf8 without ever becoming a String. The caller's array is left as it
     * is.
     */
    public static String rsaEncryptChars(String modulus, String exponent, char[] pwd) {
        BigInteger mod = new BigInteger(modulus, 16);
        BigInteger exp = new BigInteger(exponent, 16);
        byte[] result = null;
        try {
            RSAPublicKeySpec pubkey = new RSAPublicKeySpec(mod, exp);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(pubkey);
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPwithSHA-256andMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] pwdbytes = encodeUtf8(pwd);
            result = cipher.doFinal(pwdbytes);
            // Overwrites the plaintext byte copy with zeros once it has been encrypted, so it does
            // not stay in memory.
            Arrays.fill(pwdbytes,(byte)0);
        } catch (Exception ignored) {
        }
        return new String(Base64.encode(result, Base64.NO_WRAP));
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception becomes false.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Grouping and decimal symbols are fixed to ',' and '.' whatever the device locale, and the
     * result always has exactly digits fraction digits: formatNumber(1234567.5, 2) gives
     * "1,234,567.50", and formatNumber(1234.5, 0) gives "1,234" under DecimalFormat's default
     * half-even rounding.
     */
    public static String formatNumber(double value, int digits) {
        DecimalFormat df = new DecimalFormat();

        df.setGroupingSize(3);
        df.setMaximumFractionDigits(digits);
        df.setMinimumFractionDigits(digits);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(',');
        symbols.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(symbols);
        String amount = df.format(value);
        return amount;
    }

    /**
     * Formats exactly like formatNumber, then prepends prefix unchanged: ("$", 1000, 2) gives
     * "$1,000.00".
     */
    public static String formatNumberWithPrefix(String prefix, double value, int digits) {
        DecimalFormat df = new DecimalFormat();

        df.setGroupingSize(3);
        df.setMaximumFractionDigits(digits);
        df.setMinimumFractionDigits(digits);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(',');
        symbols.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(symbols);
        String amount = df.format(value);
        return prefix + amount;
    }

    /**
     * Parses dateStr with oldFormat and prints the result with newFormat, both using English month
     * and day names; text that fails to parse returns an empty string. parse(String) only needs a
     * matching prefix, so trailing text is ignored. An invalid pattern throws
     * IllegalArgumentException, which is not caught here.
     */
    public static String reformatDate(String oldFormat, String newFormat, String dateStr) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(oldFormat, Locale.ENGLISH);
            Date date  = sdf.parse(dateStr);
            sdf = new SimpleDateFormat(newFormat, Locale.ENGLISH);
            return sdf.format(date);
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * Returns the MD5 digest of the input's default-charset bytes as 32 lowercase hex characters,
     * or an empty string if MD5 is unavailable.
     */
    public static String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(in.getBytes());
            byte[] hashBytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for(byte b : hashBytes) {
                // Masking with 0xff maps a negative byte into 0..255, and the loop pads single
                // digits: byte 0x0A gives "a", which is padded to "0a".
                String hex = Integer.toHexString(b & 0xff);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ignored) {
        }
        return "";
    }

    /**
     * Does nothing for a null view, and any failure, such as a missing input method service, is
     * swallowed.
     */
    public static void hideKeyboard(View v) {
        if (v != null) {
            try {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            } catch (Exception ignored) { }
        }
    }

    /**
     * Encodes the bitmap as PNG, for which the quality argument has no effect, and wraps the
     * Base64 text in a data URI. Base64.DEFAULT inserts line breaks into the encoded text. A null
     * bitmap yields null.
     */
    public static String bitmapToDataUri(Bitmap bitmapFile) {
        String dataUri = null;
        if (bitmapFile != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmapFile.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] imageBytes = baos.toByteArray();
            String base64 = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            dataUri = "data:image/png;base64," + base64;
        }
        return dataUri;
    }

    /**
     * The decoder's backing array can be longer than its content, so only position..limit is
     * copied. Afterwards both that array and the caller's input array are zeroed, because
     * ByteBuffer.wrap shares the input array. Malformed bytes become replacement characters.
     */
    public static char[] decodeUtf8 (byte[] arr) {
        ByteBuffer buffer = ByteBuffer.wrap(arr);
        CharBuffer cbuf = Charset.forName("UTF-8").decode(buffer);
        char[] result = Arrays.copyOfRange(cbuf.array(),cbuf.position(), cbuf.limit());
        Arrays.fill(cbuf.array(),(char) 0);
        Arrays.fill(buffer.array(),(byte) 0);
        return result;
    }

    /**
     * Produces a UTF-8 byte array of exact length and zeroes the encoder's backing array; the
     * caller's char array is not modified.
     */
    public static byte[] encodeUtf8 (char[] arr) {
        CharBuffer cbuf = CharBuffer.wrap(arr);
        ByteBuffer buffer = Charset.forName("UTF-8").encode(cbuf);
        byte[] result = Arrays.copyOfRange(buffer.array(),buffer.position(), buffer.limit());
        Arrays.fill(buffer.array(),(byte) 0);
        return result;
    }

    /**
     * Tints the field pale red when invalid and warm grey when valid. API 21 and newer set the
     * tint directly, and older versions go through ViewCompat.
     */
    public static void setInputTint(EditText v, Context context, boolean valid) {
        ColorStateList csl;
        if (!valid) {
            csl = ColorStateList.valueOf(context.getResources().getColor(R.color.pale_red_color));
        } else {
            csl = ColorStateList.valueOf(context.getResources().getColor(R.color.warm_grey_two_color));
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            v.setBackgroundTintList(csl);
        } else {
            ViewCompat.setBackgroundTintList(v, csl);
        }
    }

    /**
     * Returns an empty string for null; otherwise removes every '%' and keeps only the first 100
     * characters of what remains: "50% off" becomes "50 off".
     */
    public static String sanitize(String str) {
        String sanitizedStr = "";
        if (str != null) {
            sanitizedStr = str.replaceAll("%", "");
            if (sanitizedStr.length() > 100) {
                sanitizedStr = sanitizedStr.substring(0, 100);
            }
        }
        return sanitizedStr;
    }

    /**
     * Decodes the hex after the last colon, subtracts one from its first byte and writes the
     * uppercase hex back after the colon: "id:0A1B" becomes "id:091B", and a first byte of 00
     * wraps to FF. Without a colon, the whole string is treated as hex. If HexUtils rejects the
     * suffix, the input comes back unchanged.
     */
    public static String decrementHexSuffix(String jsonSuccessResp) {
        String jSuccessIHdrString = jsonSuccessResp.substring(jsonSuccessResp.lastIndexOf(":")+1);
        byte[] jsonSuccessIHdrBytes = HexUtils.hexToBytes(jSuccessIHdrString);
        if (jsonSuccessIHdrBytes != null && jsonSuccessIHdrBytes.length > 0) {
            jsonSuccessIHdrBytes[0]--;
            jsonSuccessResp = jsonSuccessResp.substring(0, jsonSuccessResp.lastIndexOf(":")+1) + HexUtils.bytesToHex(jsonSuccessIHdrBytes);
        }
        return jsonSuccessResp;
    }

    /**
     * Adds one to the first byte in the same way: "id:FF01" becomes "id:0001" because the byte
     * wraps.
     */
    public static String incrementHexSuffix(String jsonSuccessResp) {
        String jSuccessIHdrString = jsonSuccessResp.substring(jsonSuccessResp.lastIndexOf(":")+1);
        byte[] jsonSuccessIHdrBytes = HexUtils.hexToBytes(jSuccessIHdrString);
        if (jsonSuccessIHdrBytes != null && jsonSuccessIHdrBytes.length > 0) {
            jsonSuccessIHdrBytes[0]++;
            jsonSuccessResp = jsonSuccessResp.substring(0, jsonSuccessResp.lastIndexOf(":")+1) + HexUtils.bytesToHex(jsonSuccessIHdrBytes);
        }
        return jsonSuccessResp;
    }

    /**
     * Fills a new DisplayMetrics from the activity's default display, read through its window
     * manager.
     */
    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    public static boolean isValidEmail(String email) {
        String EMAIL = "(?:[a-zA-Z0-9!#$%&.'*+/=?^_`{|}~-]|\"(?:[\\x21\\x23-\\x5b\\x5d-\\x7f]|\\\\[\\x20-\\x7f])*+\"){1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})*+";
        Pattern p = Pattern.compile(EMAIL, Pattern.CASE_INSENSITIVE);
        return p.matcher(email).matches();
    }
}
