/*
 * Drives a firmware transfer over one GATT connection from inside the callback. setFirmware turns
 * the file into a flat packet list. The completion of the start command's write sends the first
 * packet, and each later successful data write sends the next, so packets go out one at a time.
 * The packet list, the next index and the transferring flag are shared between the caller's thread
 * and the callback thread, so they are only touched under this object's lock, while GATT and
 * listener calls run after it is released. setFirmware must come before the start command, and a
 * disconnect stops the transfer without clearing the list.
 */
package com.renretia.smartbuddy.service.ota.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.renretia.smartbuddy.service.ota.firmware.FirmwareBlock;
import com.renretia.smartbuddy.service.ota.firmware.FirmwareFile;
import com.renretia.smartbuddy.service.ota.firmware.UpdateType;
import com.renretia.smartbuddy.service.ota.util.BleUtils;
import com.renretia.smartbuddy.utils.HexUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * GATT callback of one update connection. It reports the connection once the update service's
 * notifications are on, and serves the firmware: after the start command ("01" + block count +
 * "00") is written, each block goes to the data characteristic as a header ("02" + address +
 * length in bytes) followed by its lines, one write at a time, with progress in percent. When
 * the last line is written it reports forwardWritten. Notifications of the command
 * characteristic: 03 = the watch already holds the whole image, 04 = end acknowledged, EE/FF = the
 * watch rejected the transfer (1004).
 */
public class GattSession extends BluetoothGattCallback {

    private GattEventListener listener;
    private FirmwareFile firmware;
    private UpdateType updateType;
    /**
     * Every write of the transfer in order: for each block one header packet, then that block's
     * line packets.
     */
    private final List<byte[]> packets = new ArrayList<>();
    /**
     * Index of the next packet to send, which is also the count already handed to the stack and so
     * drives the progress figure.
     */
    private int nextPacket;
    /**
     * True from an accepted start command until the list runs out, a write fails or is refused, a
     * disconnect, reset, or a 03, EE or FF notification; sendNext does nothing while it is false.
     */
    private boolean transferring;

    public void setListener(GattEventListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds the list from scratch, so a second call replaces any earlier image and rewinds to
     * the first packet. Example: a block of length 256 gives the header "02" + its address +
     * "00000100", then one packet per line, and a line for which hexToBytes returns null is left
     * out.
     */
    public synchronized void setFirmware(FirmwareFile file, UpdateType type) {
        firmware = file;
        updateType = type;
        packets.clear();
        nextPacket = 0;
        transferring = false;
        for (FirmwareBlock block : file.getBlocks()) {
            String length = String.format("%08X", block.getLength());
            packets.add(HexUtils.hexToBytes("02" + block.getAddress() + length));
            for (List<String> group : block.getLines()) {
                for (String line : group) {
                    byte[] bytes = HexUtils.hexToBytes(line);
                    if (bytes != null) {
                        packets.add(bytes);
                    }
                }
            }
        }
    }

    /**
     * Drops the image and stops any transfer, so later write callbacks send nothing because
     * transferring is false.
     */
    public synchronized void reset() {
        firmware = null;
        updateType = null;
        packets.clear();
        nextPacket = 0;
        transferring = false;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // The connection is not reported here; it is reported once services are found and
        // notifications are set up.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Stops sendNext, but nextPacket is kept, so a new transfer needs setFirmware or reset
            // first.
            synchronized (this) {
                transferring = false;
            }
            gatt.close();
            if (listener != null) {
                listener.forwardConnected(false);
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A failed discovery is reported as 1004, and the connection is not reported as up.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (listener != null) {
                listener.forwardError(1004);
            }
            return;
        }
        BluetoothGattCharacteristic command = BleUtils.getCharacteristic(gatt, BleUtils.OTA_COMMAND);
        BluetoothGattDescriptor config = command != null ? command.getDescriptor(BleUtils.CLIENT_CONFIG) : null;
        // When each step of turning on notifications works, the report waits for
        // onDescriptorWrite; if any step fails, the connection is reported at once without the
        // watch's answers being delivered.
        if (command != null && config != null && gatt.setCharacteristicNotification(command, true)) {
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (gatt.writeDescriptor(config)) {
                return;
            }
        }
        if (listener != null) {
            listener.forwardConnected(true);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Reports the connection whatever the write status, ending the setup begun in
        // onServicesDiscovered.
        if (listener != null) {
            listener.forwardConnected(true);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        boolean send;
        synchronized (this) {
            // A failed write ends the transfer with 1004 when one is running or the write was on
            // the data characteristic; a failed command write outside a transfer is dropped
            // without a report.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (transferring || BleUtils.OTA_DATA.equals(characteristic.getUuid())) {
                    transferring = false;
                    if (listener != null) {
                        listener.forwardError(1004);
                    }
                }
                return;
            }
            byte[] value = characteristic.getValue();
            if (BleUtils.OTA_COMMAND.equals(characteristic.getUuid())) {
                // The start command ("01" + block count + "00", three bytes or more; the mode
                // switches are two) hands over to the transfer when a firmware is set.
                send = firmware != null && !transferring && value != null && value.length >= 3 && value[0] == 0x01;
                if (send) {
                    transferring = true;
                }
            } else {
                // Each completed data write continues the chain only while the transfer is
                // running.
                send = transferring && BleUtils.OTA_DATA.equals(characteristic.getUuid());
            }
        }
        // sendNext is called outside the lock, since it calls into the GATT stack and the
        // listener.
        if (send) {
            sendNext(gatt);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        // Only notifications of the command characteristic are read; with no listener they are
        // dropped and the flag stays as it was.
        if (listener == null || value == null || value.length == 0
                || !BleUtils.OTA_COMMAND.equals(characteristic.getUuid())) {
            return;
        }
        // Masking with 0xFF turns the signed byte into 0-255, so the 0xEE and 0xFF cases can
        // match.
        switch (value[0] & 0xFF) {
            case 0x03:
                // The watch already holds the image, so the write chain is stopped before the
                // listener hears of it.
                synchronized (this) {
                    transferring = false;
                }
                listener.forwardReady();
                break;
            case 0x04:
                listener.forwardEnd();
                break;
            case 0xEE:
            case 0xFF:
                synchronized (this) {
                    transferring = false;
                }
                listener.forwardError(1004);
                break;
            default:
                break;
        }
    }

    /**
     * Takes the next packet and its progress under the lock, then writes outside it. Example: 4
     * packets give 25, 50, 75 and 100 percent as each is handed over; the completion after the
     * fourth finds the list exhausted, clears the flag and reports 100 again, followed by
     * forwardWritten.
     */
    private void sendNext(BluetoothGatt gatt) {
        byte[] packet;
        float progress;
        synchronized (this) {
            if (!transferring) {
                return;
            }
            if (nextPacket >= packets.size()) {
                transferring = false;
                packet = null;
                progress = 100f;
            } else {
                packet = packets.get(nextPacket);
                nextPacket++;
                progress = nextPacket * 100f / packets.size();
            }
        }
        if (packet == null) {
            listener.forwardProgress(progress);
            listener.forwardWritten();
            return;
        }
        // Looked up again for each packet; if it is missing, 1008 is reported and nothing more is
        // written.
        BluetoothGattCharacteristic data = BleUtils.getCharacteristic(gatt, BleUtils.OTA_DATA);
        if (data == null) {
            listener.forwardError(1008);
            return;
        }
        // A write with response is what brings onCharacteristicWrite back, and that callback sends
        // the following packet.
        data.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        data.setValue(packet);
        // Progress is reported when the stack accepts the write, not when the watch confirms it; a
        // refused write stops the transfer with 1003.
        if (gatt.writeCharacteristic(data)) {
            listener.forwardProgress(progress);
        } else {
            synchronized (this) {
                transferring = false;
            }
            listener.forwardError(1003);
        }
    }
}
