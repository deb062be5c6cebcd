package com.renretia.smartbuddy.utils.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.nets.smartbuddy.R;

/**
 * Checks what the watch screens need before they talk to the watch over Bluetooth: location
 * services switched on (Android returns no scan results without them) and Bluetooth switched on.
 * <p>
 * A screen attaches the helper when it starts and detaches it when it pauses or stops; the
 * screens use several names for these calls (attach, onStart, init, check... and detach, onPause,
 * onStop). While attached, a location prompt the helper is showing closes by itself as soon as
 * location is turned on. The readiness checks (hasPermission, isGranted, isReady,
 * isLocationEnabled) and the prompts (requestPermission, request, showPermissionDialog,
 * showLocationSettings, showEnableLocationDialog) are likewise one check and one prompt.
 */
public class PermissionHelper {

    private Activity activity;
    private AlertDialog dialog;
    private boolean receiverRegistered = false;

    /**
     * Fires on every change of location providers, but closes the prompt only once location is
     * actually on.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The prompt is kept open while location stays off.
            if (activity != null && dialog != null && dialog.isShowing() && isLocationEnabled(activity)) {
                dialog.dismiss();
                dialog = null;
            }
        }
    };

    // ---- lifecycle ----

    public void attach(Activity activity) {
        // A null activity leaves any current attachment as it is.
        if (activity == null) {
            return;
        }
        // The receiver is registered on one activity, so moving to another first unregisters it
        // and closes its prompt.
        if (this.activity != activity) {
            detach();
        }
        this.activity = activity;
        // The flag keeps one registration at a time, so a single unregister in detach is enough.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
            // Android 13 added the flag argument; older versions only take the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(locationReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                activity.registerReceiver(locationReceiver, filter);
            }
            receiverRegistered = true;
        }
    }

    public void onStart(Activity activity) {
        attach(activity);
    }

    public void init(Activity activity) {
        attach(activity);
    }

    public void checkPermissions(Activity activity) {
        attach(activity);
    }

    public void checkLocationState(Activity activity) {
        attach(activity);
    }

    public void checkBluetooth(Activity activity) {
        attach(activity);
    }

    /**
     * Stops listening and closes a prompt that is still open. Safe to call when not attached.
     */
    public void detach() {
        if (activity != null && receiverRegistered) {
            try {
                activity.unregisterReceiver(locationReceiver);
            } catch (IllegalArgumentException ignored) {
                // Already unregistered by the system.
            }
        }
        // Cleared even when no activity is held, so the next attach registers again.
        receiverRegistered = false;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        activity = null;
    }

    public void onPause() {
        detach();
    }

    public void onStop() {
        detach();
    }

    // ---- location services ----

    public boolean isLocationEnabled(Activity activity) {
        // With no activity there is nothing to check, so location reads as off.
        if (activity == null) {
            return false;
        }
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        // The single location switch can be read only from Android P. Before that, location counts
        // as on when GPS or network location is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public boolean hasPermission(Activity activity) {
        return isLocationEnabled(activity);
    }

    public boolean isGranted(Activity activity) {
        return isLocationEnabled(activity);
    }

    public boolean isReady(Activity activity) {
        return isLocationEnabled(activity);
    }

    /**
     * Asks the user to turn location on; OK opens the location settings. With leaveOnCancel,
     * Cancel also leaves the screen (used where nothing can be done without location). Only one
     * prompt is shown at a time.
     */
    public void showEnableLocationDialog(final Activity activity, final boolean leaveOnCancel) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Only one prompt is shown at a time.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        // The prompt cannot be cancelled, so only its buttons, detach or the location receiver
        // close it.
        dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.please_enable_location_permission_perform_this_action)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Cleared so a later call can show a new prompt. The button has already
                        // closed the dialog.
                        dialog = null;
                        // Nothing here checks again when the user comes back; the screen has to.
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialog = null;
                        if (leaveOnCancel) {
                            // Leaves the screen the same way the back key would.
                            activity.onBackPressed();
                        }
                    }
                })
                .create();
        dialog.show();
    }

    public void showLocationSettings(Activity activity, Boolean leaveOnCancel) {
        // A null Boolean counts as false.
        showEnableLocationDialog(activity, leaveOnCancel != null && leaveOnCancel);
    }

    public void showPermissionDialog(Activity activity, boolean leaveOnCancel) {
        showEnableLocationDialog(activity, leaveOnCancel);
    }

    public void requestPermission(Activity activity, boolean leaveOnCancel) {
        showEnableLocationDialog(activity, leaveOnCancel);
    }

    public void request(Activity activity, boolean leaveOnCancel) {
        showEnableLocationDialog(activity, leaveOnCancel);
    }

    // ---- Bluetooth ----

    public boolean isBluetoothOn(Activity activity) {
        if (activity == null) {
            return false;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // A device without Bluetooth has no adapter and reads as off.
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Opens the system request to turn Bluetooth on. The system answers the user itself, so the
     * screen sees the result when it resumes; with leaveOnCancel set and no Bluetooth adapter at
     * all, the screen is left at once.
     */
    public void promptBluetooth(Activity activity, boolean leaveOnCancel) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // With no adapter, no request to turn Bluetooth on can succeed.
        if (bluetoothManager == null || bluetoothManager.getAdapter() == null) {
            if (leaveOnCancel) {
                activity.onBackPressed();
            }
            return;
        }
        // Started without asking for a result, so no answer comes back here. From Android 12 this
        // request needs the BLUETOOTH_CONNECT permission.
        activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }
}
