/*
 * Runs Bluetooth LE work for a client that binds and sends Messenger messages, each "what" code
 * choosing a scan, connect, disconnect, close, service discovery, notification enable, MTU request
 * or characteristic write. All of this work runs in order on one background handler thread.
 * Results go back only as local broadcasts built by the inner Broadcaster, sent from the GATT and
 * scan callbacks or from the request methods when a step cannot start. The methods share one gatt
 * connection and a set of characteristic fields that onServicesDiscovered fills in. The working
 * order is connect, wait for the connected broadcast, request discovery, then enable notifications
 * or write, since those steps report an error until discovery has set their characteristic.
 */
package com.renretia.smartbuddy.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renretia.smartbuddy.model.BLEDevice;
import com.renretia.smartbuddy.utils.HexUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Bound-only in practice: onStartCommand does no work, so clients reach every operation through
 * the binder returned by onBind.
 */
public class BLEService extends Service {

    /**
     * Wraps the background handler; its binder is handed to every client, so all client messages
     * land on the handler thread's looper.
     */
    private Messenger messenger;
    private MessageHandler handler;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bleScanner;
    /**
     * Created on the first scan start and then reused, so stopScan receives the same callback
     * instance that startScan registered.
     */
    private ScanCallback scanCallback;
    /**
     * The single current connection, or null when none. connect replaces it and closeGatt clears
     * it; the GATT methods read this field rather than the callback's gatt parameter.
     */
    private BluetoothGatt gatt;
    /**
     * These characteristic fields are assigned only in onServicesDiscovered. Each stays null until
     * a discovery finds its service, and the enable and write methods check them before use.
     */
    private BluetoothGattCharacteristic dataCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic controlPointCharacteristic;
    private BluetoothGattCharacteristic imageIdentityCharacteristic;
    private BluetoothGattCharacteristic dfuControlPointCharacteristic;
    private BluetoothGattCharacteristic dfuVersionCharacteristic;
    private BluetoothGattCharacteristic imageBlockCharacteristic;
    private BluetoothGattCharacteristic dfuPackageCharacteristic;
    private static final String TAG = "BLEService";

    @Override
    public void onCreate() {
        super.onCreate();

        // Gives the service its own background looper, so Bluetooth calls and client messages
        // never run on the main thread and are handled one at a time in arrival order.
        final HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        final Looper looper = thread.getLooper();
        handler = new MessageHandler(looper);
        messenger = new Messenger(handler);

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // The LE scanner API exists only from API 21. If it is null here, setScanning tries to
        // fetch it again before starting a scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bleScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;  // run until explicitly stopped.
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after every client
     * has unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onDestroy() {
        // Closes the connection before ending the background looper; once the looper quits,
        // messages still in its queue are not handled.
        closeGatt();
        handler.getLooper().quit();
        super.onDestroy();
    }

    private class MessageHandler extends Handler {

        private MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes are not numbered in order of use (18 is discovery). Write codes read
            // EXTRA_COMMAND and EXTRA_WRITE_TYPE, which defaults to -1 when absent; the write
            // methods then keep the characteristic's current write type. Unknown codes are
            // ignored.
            switch (msg.what) {
                case 0:
                    // The boolean that connect returns is discarded, so a device lookup that
                    // yields null sends no broadcast.
                    String address = msg.getData().getString("com.nets.smartbuddy.extras.EXTRA_ADDRESS");
                    connect(address);
                    break;
                case 1:
                    disconnect();
                    break;
                case 2:
                    closeGatt();
                    break;
                case 18:
                    discoverServices();
                    break;
                case 3:
                    setScanning(true);
                    break;
                case 4:
                    setScanning(false);
                    break;
                case 5:
                    Bundle data = msg.getData();
                    byte[] command = data.getByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND");
                    // The case 5 locals are declared here and reused by the later write cases in
                    // the same switch scope.
                    int writeType = data.getInt("com.nets.smartbuddy.extras.EXTRA_WRITE_TYPE", -1);
                    writeData(command, writeType);
                    break;
                case 6:
                    data = msg.getData();
                    command = data.getByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND");
                    writeType = data.getInt("com.nets.smartbuddy.extras.EXTRA_WRITE_TYPE", -1);
                    writeImageIdentity(command, writeType);
                    break;
                case 7:
                    data = msg.getData();
                    command = data.getByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND");
                    writeType = data.getInt("com.nets.smartbuddy.extras.EXTRA_WRITE_TYPE", -1);
                    writeControlPoint(command, writeType);
                    break;
                case 8:
                    data = msg.getData();
                    command = data.getByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND");
                    writeType = data.getInt("com.nets.smartbuddy.extras.EXTRA_WRITE_TYPE", -1);
                    writeImageBlock(command, writeType);
                    break;
                case 9:
                    enableDataNotification();
                    break;
                case 10:
                    enableImageIdentityNotification();
                    break;
                case 11:
                    enableControlPointNotification();
                    break;
                case 12:
                    // Bundle.getInt returns 0 when the MTU extra is missing, and that 0 is passed
                    // straight to requestMtu.
                    int mtu = msg.getData().getInt("com.nets.smartbuddy.extras.EXTRA_MTU_SIZE");
                    requestMtu(mtu);
                    break;
                case 13:
                    data = msg.getData();
                    command = data.getByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND");
                    writeType = data.getInt("com.nets.smartbuddy.extras.EXTRA_WRITE_TYPE", -1);
                    writeDfuVersion(command, writeType);
                    break;
                case 14:
                    data = msg.getData();
                    command = data.getByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND");
                    writeType = data.getInt("com.nets.smartbuddy.extras.EXTRA_WRITE_TYPE", -1);
                    writeDfuControlPoint(command, writeType);
                    break;
                case 15:
                    data = msg.getData();
                    command = data.getByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND");
                    writeType = data.getInt("com.nets.smartbuddy.extras.EXTRA_WRITE_TYPE", -1);
                    writeDfuPackage(command, writeType);
                    break;
                case 16:
                    enableDfuControlPointNotification();
                    break;
                case 17:
                    broadcastPairedDevices();
                    break;
            }
        }
    }

    private Broadcaster broadcaster = new Broadcaster();

    /**
     * Answers code 17. The bonded set is copied into an ArrayList so it can be put into the intent
     * as an extra. The broadcast is still sent, with an empty list, when the adapter is null or
     * nothing is bonded, so a caller gets a reply either way.
     */
    public void broadcastPairedDevices() {
        ArrayList<BluetoothDevice> pairedDevices = new ArrayList<>();
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
            if (devices != null && devices.size() > 0) {
                for (BluetoothDevice device : devices) {
                    pairedDevices.add(device);
                }
            }
        }
        Intent intent = new Intent("com.nets.smartbuddy.actions.pairedDevices");
        intent.putExtra("com.nets.smartbuddy.extras.pairedDevices", pairedDevices);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Every result leaves the service through LocalBroadcastManager, so only receivers registered
     * in this app's process get them.
     */
    public class Broadcaster {

        public void broadcastError(String message) {
            Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_ERROR");
            intent.putExtra("com.nets.smartbuddy.extras.EXTRA_ERROR_MESSAGE", message);
            LocalBroadcastManager.getInstance(BLEService.this).sendBroadcast(intent);
        }

        public void broadcastMtuRequested() {
            final Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_MTU_REQUESTED");
            LocalBroadcastManager.getInstance(BLEService.this).sendBroadcast(intent);
        }

        /**
         * Reports only writes to the notification descriptor, whose UUID matches the one the
         * enable methods write. The parent characteristic then picks the action: a descriptor on
         * f000ffc1-… gives ACTION_ENABLE_IMAGE_IDENTITY. Any other parent sends nothing. No write
         * status reaches this method, so it is not reported.
         */
        public void broadcastDescriptorWritten(UUID descriptorUUID, UUID parentUUID) {

            if (descriptorUUID.compareTo(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) != 0) {
                return;
            }

            if (parentUUID.equals(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"))) {
                Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_ENABLE_NOTIFICATION");
                LocalBroadcastManager.getInstance(BLEService.this).sendBroadcast(intent);

            } else if (parentUUID.equals(UUID.fromString("f000ffc1-0451-4000-b000-000000000000"))) {
                Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_ENABLE_IMAGE_IDENTITY");
                LocalBroadcastManager.getInstance(BLEService.this).sendBroadcast(intent);

            } else if (parentUUID.equals(UUID.fromString("f000ffc5-0451-4000-b000-000000000000"))) {
                Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_ENABLE_CONTROL_POINT");
                LocalBroadcastManager.getInstance(BLEService.this).sendBroadcast(intent);

            } else if (parentUUID.equals(UUID.fromString("00001531-1212-efde-1523-785feabcd123"))) {
                Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_ENABLE_DFU_CONTROL_POINT");
                LocalBroadcastManager.getInstance(BLEService.this).sendBroadcast(intent);
            }
        }

        /**
         * A null or empty value is dropped. Each of the four notifying characteristics maps to its
         * own action, but all four carry the bytes under the same EXTRA_DATA_CHANGED key.
         */
        public void broadcastCharacteristicChanged(byte[] value, UUID characteristicUUID) {
            if (value == null || value.length <= 0) {
                return;
            }

            if (characteristicUUID.compareTo(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")) == 0) {
                final Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_CHARACTERISTIC_CHANGED");
                intent.putExtra("com.nets.smartbuddy.extras.EXTRA_DATA_CHANGED", value);
                LocalBroadcastManager.getInstance(BLEService.this).sendBroadcast(intent);

            } else if (characteristicUUID.compareTo(UUID.fromString("f000ffc1-0451-4000-b000-000000000000")) == 0) {
                final Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_IMAGE_IDENTITY_CHANGED");
                intent.putExtra("com.nets.smartbuddy.extras.EXTRA_DATA_CHANGED", value);
                LocalBroadcastManager.getInstance(BLEService.this).sendBroadcast(intent);

            } else if (characteristicUUID.compareTo(UUID.fromString("f000ffc5-0451-4000-b000-000000000000")) == 0) {
                final Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_CONTROL_POINT_CHANGED");
                intent.putExtra("com.nets.smartbuddy.extras.EXTRA_DATA_CHANGED", value);
                LocalBroadcastManager.getInstance(BLEService.this).sendBroadcast(intent);

            } else if (characteristicUUID.compareTo(UUID.fromString("00001531-1212-efde-1523-785feabcd123")) == 0) {
                final Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_DFU_CONTROL_POINT_CHANGED");
                intent.putExtra("com.nets.smartbuddy.extras.EXTRA_DATA_CHANGED", value);
                LocalBroadcastManager.getInstance(BLEService.this).sendBroadcast(intent);
            }
        }

        /**
         * Only the DFU control point and DFU package characteristics report write completion.
         * Writes to the data, image or version characteristics produce no broadcast here.
         */
        public void broadcastCharacteristicWritten(byte[] value, UUID characteristicUUID) {

            if (characteristicUUID.compareTo(UUID.fromString("00001531-1212-efde-1523-785feabcd123")) == 0) {
                final Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_DFU_CONTROL_POINT_WRITE");
                intent.putExtra("com.nets.smartbuddy.extras.EXTRA_DATA_CHANGED", value);
                LocalBroadcastManager.getInstance(BLEService.this).sendBroadcast(intent);
            } else if (characteristicUUID.compareTo(UUID.fromString("00001532-1212-efde-1523-785feabcd123")) == 0) {
                final Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_DFU_PACKAGE_WRITE");
                intent.putExtra("com.nets.smartbuddy.extras.EXTRA_DATA_CHANGED", value);
                LocalBroadcastManager.getInstance(BLEService.this).sendBroadcast(intent);
            }
        }

        /**
         * Receives the discovered service UUIDs as strings, packed into an Object array by
         * onServicesDiscovered.
         */
        public void broadcastServicesDiscovered(Object[] supportedGattServices) {
            final Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_SERVICES_DISCOVERED");
            intent.putExtra("com.nets.smartbuddyextras.EXTRA_DISCOVERED_SERVICES", supportedGattServices);
            LocalBroadcastManager.getInstance(BLEService.this).sendBroadcast(intent);
        }

        /**
         * Reports connected only when the state is STATE_CONNECTED and the status is also
         * GATT_SUCCESS. A connected state with any other status, and every other state, is sent as
         * EXTRA_IS_CONNECT false, with the raw status attached.
         */
        public void broadcastConnectionState(int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                final Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_CONNECT_STATUS");
                intent.putExtra("com.nets.smartbuddy.extras.EXTRA_IS_CONNECT", true);
                intent.putExtra("com.nets.smartbuddy.extras.EXTRA_BLUETOOTH_STATUS", status);
                LocalBroadcastManager.getInstance(BLEService.this).sendBroadcast(intent);

            } else {
                Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_CONNECT_STATUS");
                intent.putExtra("com.nets.smartbuddy.extras.EXTRA_IS_CONNECT", false);
                intent.putExtra("com.nets.smartbuddy.extras.EXTRA_BLUETOOTH_STATUS", status);
                LocalBroadcastManager.getInstance(BLEService.this).sendBroadcast(intent);
            }
        }

        /**
         * Sent once per scan hit; a device seen repeatedly is broadcast each time, with no
         * filtering of duplicates.
         */
        public void broadcastDeviceFound(BLEDevice device) {
            final Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_NEW_DISCOVERED_DEVICE");
            intent.putExtra("com.nets.smartbuddy.extras.EXTRA_DISCOVERED_DEVICE", device);
            LocalBroadcastManager.getInstance(BLEService.this).sendBroadcast(intent);
        }

        /**
         * Sent after a start or stop request was made, not after the stack confirms it.
         */
        public void broadcastScanningStatus(boolean isScanning) {
            final Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_SCANNING_STATUS");
            intent.putExtra("com.nets.smartbuddy.extras.EXTRA_IS_SCANNING", isScanning);
            LocalBroadcastManager.getInstance(BLEService.this).sendBroadcast(intent);
        }
    }

    /**
     * Used by the scanning path for systems older than API 21. As a final field, the same instance
     * is passed to both startLeScan and stopLeScan.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi,
                                     byte[] scanRecord) {
                    if (device != null) {
                        BLEDevice broadcastDevice = new BLEDevice(rssi, device.getName(), device.getAddress());
                        broadcaster.broadcastDeviceFound(broadcastDevice);
                    }
                }
            };

    private boolean connect(final String address) {

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

        if (device == null) {
            return false;
        }
        // autoConnect is false, so this is a direct connection attempt. The result arrives later
        // in onConnectionStateChange. A second connect closes the earlier gatt first.
        closeGatt();
        // The new gatt is stored at once, while the connection is still pending, so disconnect,
        // closeGatt and discoverServices act on it before the connected broadcast arrives.
        gatt = device.connectGatt(this, false, gattCallback);

        return true;
    }

    /**
     * Only asks the link to drop. The gatt object is kept, the outcome arrives as a not-connected
     * ACTION_CONNECT_STATUS, and releasing the object needs code 2.
     */
    private void disconnect() {
        if (bluetoothAdapter == null || gatt == null) {
            return;
        }

        gatt.disconnect();
    }

    /**
     * After close the field is nulled, so later GATT requests return early or report an error
     * until the next connect.
     */
    private void closeGatt() {
        if (gatt == null) {
            return;
        }

        gatt.close();
        gatt = null;
    }

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {

                @Override
                public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                    // Every state change is forwarded unchanged. The service does not start
                    // discovery itself, so the client must send code 18 after it sees the
                    // connected broadcast.
                    broadcaster.broadcastConnectionState(status, newState);
                }

                @Override
                public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        // The callback's gatt parameter shadows the field. Checking the field
                        // catches a closeGatt that ran between the request and this callback.
                        if (gatt == null || BLEService.this.gatt == null) {
                            broadcaster.broadcastError("Cannot discover service. Please try again.");
                            return;
                        }

                        // UUID.toString yields lowercase text, which the literal comparisons below
                        // rely on. If a matched service lacks a characteristic, getCharacteristic
                        // returns null and that field is set to null, so later requests for it
                        // send the null error.
                        final List<BluetoothGattService> services = BLEService.this.gatt.getServices();
                        final List<String> uuids = new ArrayList<>();
                        for (BluetoothGattService service : services) {
                            final String uuid = service.getUuid().toString();
                            uuids.add(uuid);

                            if (uuid.equals("0000fff0-0000-1000-8000-00805f9b34fb")) {
                                dataCharacteristic = service.getCharacteristic(
                                        UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
                                notifyCharacteristic = service.getCharacteristic(
                                        UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));

                            } else if (uuid.equals("f000ffc0-0451-4000-b000-000000000000")) {
                                imageIdentityCharacteristic = service.getCharacteristic(
                                        UUID.fromString("f000ffc1-0451-4000-b000-000000000000"));
                                imageBlockCharacteristic = service.getCharacteristic(
                                        UUID.fromString("f000ffc2-0451-4000-b000-000000000000"));
                                controlPointCharacteristic = service.getCharacteristic(
                                        UUID.fromString("f000ffc5-0451-4000-b000-000000000000"));

                            } else if (uuid.equals("00001530-1212-efde-1523-785feabcd123")) {
                                dfuPackageCharacteristic = service.getCharacteristic(
                                        UUID.fromString("00001532-1212-efde-1523-785feabcd123"));
                                dfuControlPointCharacteristic = service.getCharacteristic(
                                        UUID.fromString("00001531-1212-efde-1523-785feabcd123"));
                                dfuVersionCharacteristic = service.getCharacteristic(
                                        UUID.fromString("00001534-1212-efde-1523-785feabcd123"));
                            }
                        }

                        // All service UUIDs are broadcast, including ones this class does not use.
                        broadcaster.broadcastServicesDiscovered(uuids.toArray());

                    } else {
                        // A failed discovery sends only an error with the numeric status; no
                        // services broadcast follows.
                        broadcaster.broadcastError("onServicesDiscovered: " + status);
                    }
                }

                @Override
                public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                    super.onCharacteristicRead(gatt, characteristic, status);
                }

                /**
                 * Result of a characteristic write operation
                 */
                @Override
                public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                    super.onCharacteristicWrite(gatt, characteristic, status);

                    // The payload is the characteristic's current value. The status is not
                    // checked, so a failed write is broadcast the same way as a successful one.
                    final byte[] data = characteristic.getValue();

                    broadcaster.broadcastCharacteristicWritten(data, characteristic.getUuid());
                }

                /**
                 * Characteristic notification
                 */
                @Override
                public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicChanged(gatt, characteristic);
                    // Notification bytes come from the characteristic object the stack passes in,
                    // then go to the Broadcaster, which filters them by UUID.
                    final byte[] data = characteristic.getValue();

                    broadcaster.broadcastCharacteristicChanged(data, characteristic.getUuid());
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorRead(gatt, descriptor, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorWrite(gatt, descriptor, status);
                    // The parent characteristic's UUID is what tells the Broadcaster which
                    // notification was enabled.
                    broadcaster.broadcastDescriptorWritten(descriptor.getUuid(),
                            descriptor.getCharacteristic().getUuid());
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    super.onMtuChanged(gatt, mtu, status);
                    // Neither the new MTU nor the status is forwarded; receivers learn only that
                    // the request completed.
                    broadcaster.broadcastMtuRequested();
                }
            };

    private void discoverServices() {
        if (gatt == null) {
            return;
        }

        // A false return means the request could not be started, so only an error is sent. A
        // started discovery reports through onServicesDiscovered.
        if (!gatt.discoverServices()) {
            broadcaster.broadcastError("onConnectionStateChange: cannotDiscoverServices");
        }
    }

    //Start or stop a scan for Bluetooth LE devices
    private void setScanning(final boolean enable) {
        // Any exception from the Bluetooth calls becomes an error broadcast, so it does not escape
        // handleMessage on the handler thread.
        try {
            if (enable) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (scanCallback == null) {
                        scanCallback = new ScanCallback() {
                            @Override
                            public void onScanResult(int callbackType, ScanResult result) {
                                BluetoothDevice device = result.getDevice();
                                if (device != null) {
                                    BLEDevice broadcastDevice = new BLEDevice(result.getRssi(),
                                            device.getName(), device.getAddress());
                                    broadcaster.broadcastDeviceFound(broadcastDevice);
                                }
                            }
                        };
                    }
                    // An empty filter list applies no filtering, so every advertising device in
                    // range is reported.
                    List<ScanFilter> filters = new ArrayList<>();

                    final ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();

                    if (bleScanner == null) {
                        // Retries the lookup that onCreate did; it can still be null, which the
                        // next check reports.
                        bleScanner = bluetoothAdapter.getBluetoothLeScanner();
                    }
                    if (bleScanner == null) {
                        broadcaster.broadcastError("bluetoothLeScanner: null");
                        return;
                    }

                    bleScanner.startScan(filters, settings, scanCallback);
                } else {
                    // On systems older than API 21 the boolean result of startLeScan is not
                    // checked, and the scanning-true broadcast follows either way.
                    bluetoothAdapter.startLeScan(leScanCallback);
                }
                broadcaster.broadcastScanningStatus(true);
            } else {
                // Also stops classic discovery before stopping whichever LE scan API was used. The
                // scanning-false broadcast is sent even if no scan was running.
                bluetoothAdapter.cancelDiscovery();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (scanCallback != null && bleScanner != null) {
                        bleScanner.stopScan(scanCallback);
                    }
                } else {
                    if (leScanCallback != null) {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }
                }
                broadcaster.broadcastScanningStatus(false);
            }
        } catch (Exception e) {
            Log.e("> debug", "> caught exception!");
            broadcaster.broadcastError("setScanning: " + e.getMessage());
        }
    }

    //Enable notifications on the data notify characteristic
    private void enableDataNotification() {

        // Each enable method follows the same two steps: turn on local notification delivery, then
        // write the enable value to this descriptor. Completion returns through onDescriptorWrite
        // and broadcastDescriptorWritten.
        final UUID notificationUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

        if (notifyCharacteristic == null || gatt == null) {
            broadcaster.broadcastError("notifyCharacteristic: null");
            return;
        }

        // This call only changes local delivery. The descriptor write below is what asks the
        // device to send notifications.
        gatt.setCharacteristicNotification(notifyCharacteristic, true);

        final BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(notificationUUID);
        // If the descriptor is missing, notifications are enabled only locally and no enable
        // broadcast will follow.
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    //Enable notifications on the image identity characteristic
    private void enableImageIdentityNotification() {

        final UUID notificationUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

        if (imageIdentityCharacteristic == null || gatt == null) {
            broadcaster.broadcastError("imageIdentityCharacteristic: null");
            return;
        }

        // Same sequence as enableDataNotification; its completion broadcast is
        // ACTION_ENABLE_IMAGE_IDENTITY.
        gatt.setCharacteristicNotification(imageIdentityCharacteristic, true);

        final BluetoothGattDescriptor descriptor = imageIdentityCharacteristic.getDescriptor(notificationUUID);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    //Enable notifications on the control point characteristic
    private void enableControlPointNotification() {

        final UUID notificationUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

        if (controlPointCharacteristic == null || gatt == null) {
            broadcaster.broadcastError("controlPointCharacteristic: null");
            return;
        }

        // Same sequence; its completion broadcast is ACTION_ENABLE_CONTROL_POINT.
        gatt.setCharacteristicNotification(controlPointCharacteristic, true);

        final BluetoothGattDescriptor descriptor = controlPointCharacteristic.getDescriptor(notificationUUID);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    private void enableDfuControlPointNotification() {

        final UUID notificationUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

        if (dfuControlPointCharacteristic == null || gatt == null) {
            broadcaster.broadcastError("dfuControlPointCharacteristic: null");
            return;
        }

        // Same sequence for the DFU control point; its completion broadcast is
        // ACTION_ENABLE_DFU_CONTROL_POINT.
        gatt.setCharacteristicNotification(dfuControlPointCharacteristic, true);

        final BluetoothGattDescriptor descriptor = dfuControlPointCharacteristic.getDescriptor(notificationUUID);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Works only from API 21 and with a current gatt. Otherwise nothing happens and no
     * ACTION_MTU_REQUESTED broadcast follows; the boolean from requestMtu is not checked.
     */
    private void requestMtu(final int mtu) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (gatt != null) {
                gatt.requestMtu(mtu);
            }
        }
    }

    /**
     * Needs both the characteristic and a connection, and sends an error if either is missing. The
     * value is set on the characteristic object before the write starts.
     */
    private void writeData(final byte[] data, final int writeType) {
        if (dataCharacteristic == null || gatt == null) {
            broadcaster.broadcastError("writeCharacteristic: null");
            return;
        }

        dataCharacteristic.setValue(data);
        // Only a positive write type is applied, and it stays on the characteristic for later
        // writes. For example, a write with WRITE_TYPE_NO_RESPONSE followed by one with the
        // default -1 is still sent without response.
        if (writeType > 0) {
            dataCharacteristic.setWriteType(writeType);
        }
        // A false return means the stack did not accept the write. The error includes the payload
        // as formatted by HexUtils.bytesToHex.
        if (!gatt.writeCharacteristic(dataCharacteristic)) {
            broadcaster.broadcastError("writeCharacteristic: " + HexUtils.bytesToHex(data) + ": false");
        }
    }

    /**
     * Unlike writeData, this method checks only the characteristic. With no current gatt, it sets
     * the value and returns without any broadcast.
     */
    private void writeControlPoint(final byte[] data, final int writeType) {
        if (controlPointCharacteristic == null) {
            broadcaster.broadcastError("controlPointCharacteristic: null");
            return;
        }

        controlPointCharacteristic.setValue(data);
        if (writeType > 0) {
            controlPointCharacteristic.setWriteType(writeType);
        }
        if (gatt != null && !gatt.writeCharacteristic(controlPointCharacteristic)) {
            broadcaster.broadcastError("controlPointCharacteristic: " + HexUtils.bytesToHex(data) + ": false");
        }
    }

    /**
     * Same pattern as writeControlPoint. Any completion broadcast depends on
     * broadcastCharacteristicWritten, which ignores this characteristic.
     */
    private void writeImageBlock(final byte[] data, final int writeType) {
        if (imageBlockCharacteristic == null) {
            broadcaster.broadcastError("imageBlockCharacteristic: null");
            return;
        }

        imageBlockCharacteristic.setValue(data);
        if (writeType > 0) {
            imageBlockCharacteristic.setWriteType(writeType);
        }
        if (gatt != null && !gatt.writeCharacteristic(imageBlockCharacteristic)) {
            broadcaster.broadcastError("imageBlockCharacteristic: " + HexUtils.bytesToHex(data) + ": false");
        }
    }

    /**
     * Same pattern. Replies from the device arrive as ACTION_IMAGE_IDENTITY_CHANGED once
     * notifications for this characteristic are enabled.
     */
    private void writeImageIdentity(final byte[] data, final int writeType) {
        if (imageIdentityCharacteristic == null) {
            broadcaster.broadcastError("imageIdentityCharacteristic: null");
            return;
        }

        imageIdentityCharacteristic.setValue(data);
        if (writeType > 0) {
            imageIdentityCharacteristic.setWriteType(writeType);
        }
        if (gatt != null && !gatt.writeCharacteristic(imageIdentityCharacteristic)) {
            broadcaster.broadcastError("imageIdentityCharacteristic: " + HexUtils.bytesToHex(data) + ": false");
        }
    }

    /**
     * Same pattern. The version characteristic has no enable method and no completion broadcast
     * here.
     */
    private void writeDfuVersion(final byte[] data, final int writeType) {
        if (dfuVersionCharacteristic == null) {
            broadcaster.broadcastError("dfuVersionCharacteristic: null");
            return;
        }

        dfuVersionCharacteristic.setValue(data);
        if (writeType > 0) {
            dfuVersionCharacteristic.setWriteType(writeType);
        }
        if (gatt != null && !gatt.writeCharacteristic(dfuVersionCharacteristic)) {
            broadcaster.broadcastError("dfuVersionCharacteristic: " + HexUtils.bytesToHex(data) + ": false");
        }
    }

    /**
     * Same pattern. Completion is broadcast as ACTION_DFU_CONTROL_POINT_WRITE, and notifications
     * as ACTION_DFU_CONTROL_POINT_CHANGED.
     */
    private void writeDfuControlPoint(final byte[] data, final int writeType) {
        if (dfuControlPointCharacteristic == null) {
            broadcaster.broadcastError("dfuControlPointCharacteristic: null");
            return;
        }

        dfuControlPointCharacteristic.setValue(data);
        if (writeType > 0) {
            dfuControlPointCharacteristic.setWriteType(writeType);
        }
        if (gatt != null && !gatt.writeCharacteristic(dfuControlPointCharacteristic)) {
            broadcaster.broadcastError("dfuControlPointCharacteristic: " + HexUtils.bytesToHex(data) + ": false");
        }
    }

    /**
     * Same pattern. Each accepted package write is confirmed as ACTION_DFU_PACKAGE_WRITE, which a
     * sender can wait for before the next chunk.
     */
    private void writeDfuPackage(final byte[] data, final int writeType) {
        if (dfuPackageCharacteristic == null) {
            broadcaster.broadcastError("dfuPackageCharacteristic: null");
            return;
        }

        dfuPackageCharacteristic.setValue(data);
        if (writeType > 0) {
            dfuPackageCharacteristic.setWriteType(writeType);
        }
        if (gatt != null && !gatt.writeCharacteristic(dfuPackageCharacteristic)) {
            broadcaster.broadcastError("dfuPackageCharacteristic: " + HexUtils.bytesToHex(data) + ": false");
        }
    }

}
