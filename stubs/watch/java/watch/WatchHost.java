// Stand-in for the phone's side of the link to the child's watch under Robolectric 4.18.1, whose
// Bluetooth shadows neither advertise, connect nor notify by themselves. It turns the adapter on,
// grants location and switches it on, binds the app's service/BLEService as Android would, lets
// the watch advertise to the app's running scans, takes the app's connections through
// ShadowBluetoothDevice's connection interceptor with the watch's services, and answers the app's
// writes with the watch's notifications on the characteristic the app listens to. As on Android,
// the app hears of a connection a moment after connectGatt and of its GATT calls' results after
// the calls return (on the main looper); a watch that restarts drops its link and comes back as it
// now is (in update mode: at its update address, under its update name).
package watch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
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
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.renretia.smartbuddy.service.BLEService;

import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Puts one {@link Watch} within the app's reach. While in range and not linked, the watch
 * advertises every second (on the main looper, as scan results arrive on Android); a link lasts
 * until the app disconnects or closes it, or the watch leaves the range.
 */
public final class WatchHost {

    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISING_MS = 1000, CONNECT_MS = 100;

    private final Watch watch;
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean serviceBound;
    private volatile boolean inRange = true;
    private volatile Link link;

    private WatchHost(Watch watch) {
        this.watch = watch;
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        String[][] identities = {{watch.address, watch.name}, {watch.updateAddress, watch.updateName}};
        for (String[] identity : identities) {
            BluetoothDevice device = adapter.getRemoteDevice(identity[0]);
            shadowOf(device).setName(identity[1]);
            shadowOf(device).setGattConnectionInterceptor(this::connect);
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        main.postDelayed(this::advertise, ADVERTISING_MS);
    }

    /** The watch in range of a phone with Bluetooth on (off: the app has to ask for it). */
    public static WatchHost bring(Watch watch, boolean bluetoothOn) {
        WatchHost host = new WatchHost(watch);
        host.setBluetooth(bluetoothOn);
        return host;
    }

    /**
     * Switches the phone's Bluetooth. The app starts BLEService only once Bluetooth is on, so that
     * is when it is created and offered for binding (its own binder, as Android binds it).
     */
    public void setBluetooth(boolean on) {
        shadowOf(adapter).setEnabled(on);
        if (on && !serviceBound) {
            BLEService service = Robolectric.setupService(BLEService.class);
            Intent intent = new Intent(app, BLEService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class),
                    service.onBind(intent));
            serviceBound = true;
        }
    }

    /** Out of range the watch stops advertising and a link drops, as when it is switched off. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange && link != null) {
            Link dropped = link;
            main.post(dropped::drop);
        }
    }

    /** Each second: a scan result to every scan the app runs, while in range and not linked. */
    private void advertise() {
        if (link != null && shadowOf(link.gatt).isClosed()) {
            link = null;   // the app closed the link without disconnecting first
        }
        BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (inRange && link == null && scanner != null) {
            // The scan record is null and the signal fixed at -60 here, where a scan result on
            // Android carries the advertised data and a measured signal strength.
            ScanResult result = new ScanResult(adapter.getRemoteDevice(watch.currentAddress()), null, -60,
                    SystemClock.elapsedRealtimeNanos());
            try {
                for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            } catch (ConcurrentModificationException e) {
                // the app's service thread started or stopped a scan meanwhile: the next advertisement reaches it
            }
        }
        main.postDelayed(this::advertise, ADVERTISING_MS);
    }

    /** A connectGatt to the watch: connected with the watch's services if it is in range at that address. */
    private void connect(BluetoothGatt gatt) {
        if (!inRange || !adapter.isEnabled() || !gatt.getDevice().getAddress().equals(watch.currentAddress())) {
            // Android itself ends an attempt that nothing answers with a connection state callback
            // after its own timeout; here no callback comes at all.
            return;   // nothing answers: the app's own time-out ends the attempt
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        for (Map.Entry<UUID, UUID[]> s : watch.services().entrySet()) {
            BluetoothGattService service = new BluetoothGattService(s.getKey(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID uuid : s.getValue()) {
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
                c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(c);
                shadow.allowCharacteristicNotification(c);
            }
            shadow.addDiscoverableService(service);
        }
        Link newLink = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(newLink);
        link = newLink;
        shadow.notifyConnection(gatt.getDevice().getAddress());   // the app hears of it CONNECT_MS later
    }

    /** Stands between the shadow GATT and the app's callback: hears the app's writes and answers them. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Set<UUID> notifying = ConcurrentHashMap.newKeySet();
        private boolean told;   // the app was told of the connection (read and written on the main looper)

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        /**
         * A connection reaches the app CONNECT_MS after connectGatt, unless the app disconnected
         * meanwhile (a cancelled attempt: the app hears nothing); a drop reaches it if it was told.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            boolean connected = newState == BluetoothProfile.STATE_CONNECTED;
            if (!connected && link == this) {
                link = null;
            }
            // Here every result reaches the app on the main looper; Android calls back on a binder
            // thread when connectGatt is given no Handler.
            main.postDelayed(() -> {
                if (connected ? link == this : told) {
                    told = connected;
                    app.onConnectionStateChange(g, status, newState);
                }
            }, connected ? CONNECT_MS : 0);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            main.post(() -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (CLIENT_CONFIG.equals(descriptor.getUuid())
                    && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(descriptor.getCharacteristic().getUuid());
            } else if (CLIENT_CONFIG.equals(descriptor.getUuid())) {
                notifying.remove(descriptor.getCharacteristic().getUuid());
            }
            main.post(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
            boolean live = link == this;   // a write on a dropped link reaches no watch and fails
            List<Watch.Notification> answers = live ? watch.write(written.getUuid(), written.getValue()) : List.of();
            boolean restarted = live && watch.takeRestart();
            main.post(() -> app.onCharacteristicWrite(g, written, live ? status : BluetoothGatt.GATT_FAILURE));
            for (Watch.Notification n : answers) {
                main.post(() -> notifyApp(n));
            }
            if (restarted) {
                main.post(this::drop);
            }
        }

        /** The link drops (the watch left the range or restarted). */
        void drop() {
            if (link == this) {
                link = null;
                shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
            }
        }

        /** A notification reaches the app only on a live link, with notifications on for its characteristic. */
        private void notifyApp(Watch.Notification n) {
            if (link != this || !notifying.contains(n.characteristic)) {
                return;
            }
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic c = service.getCharacteristic(n.characteristic);
                if (c != null) {
                    c.setValue(n.value);
                    app.onCharacteristicChanged(gatt, c, n.value);
                }
            }
        }
    }
}
