/*
 * Wraps one Bluetooth LE GATT connection, turns each update step into a command write, and reports
 * outcomes to an OtaStateListener. One GattEventForwarder is shared by GattWriter and GattSession,
 * so events from both reach the listener. The forwarder also keeps the connected flag that every
 * request method checks first. The requests check in the same order: not connected gives error
 * 1007, and a device that is not OTA-ready gives 1008 (header requests write a command instead). A
 * write that BleUtils rejects gives 1003. A file is parsed and loaded into the session before its
 * start command is written.
 */
package com.renretia.smartbuddy.service.ota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.renretia.smartbuddy.service.ota.ble.GattEventListener;
import com.renretia.smartbuddy.service.ota.ble.GattSession;
import com.renretia.smartbuddy.service.ota.ble.GattWriter;
import com.renretia.smartbuddy.service.ota.ble.OtaStateListener;
import com.renretia.smartbuddy.service.ota.util.BleUtils;
import com.renretia.smartbuddy.utils.HexUtils;
import com.renretia.smartbuddy.service.ota.firmware.FirmwareFile;
import com.renretia.smartbuddy.service.ota.firmware.UpdateType;

public class BleConnection {

    private BluetoothGatt gatt;
    private GattSession gattSession;
    private GattWriter gattWriter;
    private Context context;
    /**
     * Set only by forwardConnected, so it follows the last connection event, not whether
     * connectGatt was called.
     */
    private boolean connected;
    private OtaStateListener listener;

    public BleConnection(Context ctx, OtaStateListener sessionListener) {
        context = ctx;
        listener = sessionListener;
        setup();
    }

    private void setup() {
        GattEventListener gattEventListener = new GattEventForwarder();
        gattWriter = new GattWriter(context, gattEventListener);
        gattSession = new GattSession();
        gattSession.setListener(gattEventListener);
    }

    public void connect(String address) {
        // When already connected, true is reported at once, so the caller's step logic advances
        // without a new GATT connection.
        if (connected) {
            listener.onStepResult(connected);
        } else {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            // autoConnect is false. Results arrive through gattSession, not as a return value, and
            // the handle is kept for later writes and disconnect.
            gatt = device.connectGatt(context.getApplicationContext(), false, gattSession);
        }
    }

    public void release() {
        listener.onStopped();
        gattWriter.start();
    }

    public void cancelWrites() {
        gattWriter.stop();
    }

    public void requestOtaHeader() {
        if (connected) {
            // A device that is already OTA-ready gets true with no write. Otherwise the header
            // command is written, and false is reported only if that write succeeded; a failed
            // write has already been reported as 1003.
            if (BleUtils.isOtaReady(gatt)) {
                listener.onHeaderResult(true);
            } else if (writeCommand(gatt, "0102", false)) {
                listener.onHeaderResult(false);
            }
        } else {
            listener.onError(1007);
        }
    }

    public void requestResourceHeader() {
        if (connected) {
            if (BleUtils.isOtaReady(gatt)) {
                listener.onResourceHeaderResult(true);
            } else if (writeCommand(gatt, "0103", false)) {
                listener.onResourceHeaderResult(false);
            }
        } else {
            listener.onError(1007);
        }
    }

    public void requestEnd() {
        if (connected) {
            if (BleUtils.isOtaReady(gatt)) {
                if (writeCommand(gatt, "04", false)) {
                    listener.onIdle();
                }
            } else {
                listener.onError(1008);
            }
        } else {
            listener.onError(1007);
        }
    }

    public void sendOtaFile(String filePath) {
        if (connected) {
            if (BleUtils.isOtaReady(gatt)) {
                FirmwareFile file = new FirmwareFile(filePath);
                // Status 200 means the file was parsed through to a terminating record; any other
                // status is reported as 1000 and nothing is written.
                if (file.getStatus() == 200) {
                    gattSession.setFirmware(file, UpdateType.OTA);
                    // The start command is the block count in hex between a fixed prefix and
                    // suffix, written with the packet-number flag set, unlike the header and end
                    // commands.
                    writeCommand(gatt, "01" + HexUtils.toHex(file.getBlocks().size()) + "00", true);
                } else {
                    listener.onError(1000);
                }
            } else {
                listener.onError(1008);
            }
        } else {
            listener.onError(1007);
        }
    }

    public void sendResourceFile(String filePath) {
        if (connected) {
            if (BleUtils.isOtaReady(gatt)) {
                FirmwareFile file = new FirmwareFile(filePath);
                if (file.getStatus() == 200) {
                    gattSession.setFirmware(file, UpdateType.RESOURCE);
                    String data = "01" + HexUtils.toHex(file.getBlocks().size()) + "00";
                    writeCommand(gatt, data, true);
                } else {
                    listener.onError(1000);
                }
            } else {
                listener.onError(1008);
            }
        } else {
            listener.onError(1007);
        }
    }

    public void disconnect() {
        gattSession.reset();
        gatt.disconnect();
    }

    /**
     * Reports error 1003 itself when BleUtils.write fails, so callers act only on a true result.
     */
    private boolean writeCommand(BluetoothGatt gatt, String command, boolean hasPacketNumber) {
        boolean result = BleUtils.write(gatt, command, hasPacketNumber);
        if (!result) {
            listener.onError(1003);
        }
        return result;
    }

    /**
     * Maps session and writer events onto OtaStateListener calls. forwardConnected updates the
     * flag before the listener runs, so a request issued from the listener sees the new state.
     */
    private class GattEventForwarder implements GattEventListener {

        @Override
        public void forwardDeviceFound(BluetoothDevice d, int rssi, byte[] scanRecord) {
            listener.onDeviceFound(d, rssi, scanRecord);
        }

        @Override
        public void forwardConnected(boolean isConnected) {
            connected = isConnected;
            listener.onStepResult(isConnected);
        }

        @Override
        public void forwardProgress(float progress) {
            listener.onProgress(progress);
        }

        @Override
        public void forwardError(int errorCode) {
            listener.onError(errorCode);
        }

        @Override
        public void forwardReady() {
            listener.onReadyToWrite();
        }

        @Override
        public void forwardWritten() {
            listener.onWriteFinished();
        }

        @Override
        public void forwardEnd() {
            listener.onComplete();
        }

    }
}
