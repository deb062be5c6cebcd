package com.renretia.smartbuddy.service.ota.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.HexUtils;

import java.util.UUID;

/**
 * GATT helpers of the OTA path. The update service is present in both modes of the watch; its
 * data characteristic only while the watch runs in update mode, which is how update mode is told
 * apart. Commands are hex text written to the command characteristic, whose notifications carry
 * the watch's answers.
 */
public class BleUtils {

    /**
     * 16-bit ids in the Bluetooth base UUID; 2902 is the standard client configuration descriptor
     * that switches notifications on.
     */
    public static final UUID OTA_SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_COMMAND = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_DATA = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID uuid) {
        if (gatt == null) {
            return null;
        }
        // Both characteristics are looked up inside the update service; null when the service or
        // the characteristic is missing.
        BluetoothGattService service = gatt.getService(OTA_SERVICE);
        return service != null ? service.getCharacteristic(uuid) : null;
    }

    /**
     * True when the connected watch runs in update mode (its data characteristic is present).
     */
    public static boolean isOtaReady(BluetoothGatt gatt) {
        return getCharacteristic(gatt, OTA_DATA) != null;
    }

    /**
     * The address the watch takes in update mode: its last byte raised by one (AA:..:0F gives
     * AA:..:10), in uppercase.
     */
    public static String formatAddress(String address) {
        if (address == null || address.isEmpty()) {
            // Null and empty are returned as they are.
            return address;
        }
        // Uppercased first so the result compares with device addresses, which Android gives in
        // upper case.
        return CommonUtils.incrementHexSuffix(address.toUpperCase());
    }

    /**
     * Writes a hex command to the command characteristic. A command that carries a packet count
     * starts a numbered transfer and is written with a response, so its completion can start the
     * transfer; other commands (the mode switches, after which the watch restarts) are written
     * without one. Returns false when the characteristic is missing or the write is refused.
     */
    public static boolean write(BluetoothGatt gatt, String command, boolean hasPacketNumber) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, OTA_COMMAND);
        byte[] value = HexUtils.hexToBytes(command);
        // Nothing is written when the hex text cannot be read.
        if (characteristic == null || value == null) {
            return false;
        }
        // The write type stays on the characteristic object, so it is set on every call.
        characteristic.setWriteType(hasPacketNumber ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(value);
        return gatt.writeCharacteristic(characteristic);
    }
}
