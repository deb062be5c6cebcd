/*
 * Runs a watch firmware upgrade through the shared WatchSyncController and shows its progress. A
 * newInstance variant packs device, child and update details into arguments. onCreate unpacks
 * them, fills a missing child name or wearable name, and passes everything to configure.
 * onCreateView binds the views, registers firmwareListener and starts one of three session kinds
 * chosen by wearable name. onDestroyView stops the controller and notifies the target fragment.
 * The back button and back key stay inert until the controller reports loading as true; after that
 * both open a cancel dialog, which may lead to a heart-rate settings prompt.
 */
package com.renretia.smartbuddy.firmware;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.child.profile.ChildDevice;
import com.renretia.smartbuddy.model.child.watch.DeviceModelConfig;
import com.renretia.smartbuddy.model.user.firmware.FirmwareUpdate;
import com.renretia.smartbuddy.childaccess.BaseFragment;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.analytics.PageName;
import com.renretia.smartbuddy.utils.bluetooth.PermissionHelper;

public class FirmwareUpgradeFragment4  extends BaseFragment
        implements View.OnClickListener{

    /**
     * Bound in onCreateView and written only by firmwareListener callbacks.
     */
    private TextView stateText;
    private ProgressBar progressBar;
    private TextView percentageText;
    private TextView modelText;
    private TextView titleText;

    /**
     * These defaults are overwritten in onCreate whenever arguments exist. Bundle.getString
     * returns null for a missing key, so they can become null.
     */
    private String deviceName = "";
    private String childName = "";
    /**
     * Set only by the first newInstance variant and null otherwise. When null, onCreateView takes
     * the title from childName and the model from deviceName.
     */
    private ChildDevice childWearable;
    private View rootView;

    private boolean isOta;
    /**
     * Read by finishOrShowHrDialog after a cancel to decide whether the heart-rate settings prompt
     * appears.
     */
    private boolean hrNotified = false;
    private boolean isNewChild = false;

    /**
     * Chooses the session type in onCreateView. When no name is passed, it falls back to the
     * ChildDevice's BLE id.
     */
    private String wearableName;

    /**
     * Attached in onStart and detached in onPause. onResume uses it to check the permission on
     * every resume.
     */
    private PermissionHelper lifecycleHelper = new PermissionHelper();

    /**
     * Variant for a known FirmwareUpdate, whose file name and version replace the download file
     * and version in onCreate. Child name, wearable name and both heart-rate flags are not stored,
     * so they read as null or false.
     */
    public static FirmwareUpgradeFragment4 newInstance(String deviceName, ChildDevice childDevice, String deviceAddress, boolean isOta, FirmwareUpdate updateResponse, Child childInfo){
        FirmwareUpgradeFragment4 fragment = new FirmwareUpgradeFragment4();
        Bundle args = new Bundle();
        args.putString("com.nets.smartbuddy.args.ARG_DEVICE_NAME", deviceName);
        args.putString("com.nets.smartbuddy.args.ARG_DEVICE_ADDRESS", deviceAddress);
        args.putBoolean("com.nets.smartbuddy.args.ARG_IS_OTA", isOta);
        args.putSerializable("com.nets.smartbuddy.args.ARG_CHILD_WEARABLE", childDevice);
        args.putSerializable("com.nets.smartbuddy.args.ARG_UPDATE_RESPONSE", updateResponse);
        args.putParcelable("com.nets.smartbuddy.args.ARG_CHILD_INFO", childInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Variant with an explicit file and version. A null childName is stored as "" so onCreate
     * falls back to childInfo's name. isOta is not stored, so it reads as false.
     */
    public static FirmwareUpgradeFragment4 newInstance(String deviceName, String downloadFile, String childName, String wearableName, String newFirmwareVersion, String deviceAddress, Child childInfo, boolean hrNotifiedDialog, boolean isNewChild){
        FirmwareUpgradeFragment4 fragment = new FirmwareUpgradeFragment4();
        Bundle args = new Bundle();
        args.putString("com.nets.smartbuddy.args.ARG_DEVICE_NAME", deviceName);
        args.putString("com.nets.smartbuddy.args.ARG_DEVICE_ADDRESS", deviceAddress);
        args.putString("com.nets.smartbuddy.args.ARG_DOWNLOAD_FILE", downloadFile);
        args.putString("com.nets.smartbuddy.args.ARG_CHILD_NAME", childName == null ? "": childName);
        args.putString("com.nets.smartbuddy.args.ARG_WEARABLE_NAME", wearableName);
        args.putString("com.nets.smartbuddy.args.ARG_NEW_FIRMWARE_VERSION", newFirmwareVersion);
        args.putParcelable("com.nets.smartbuddy.args.ARG_CHILD_INFO", childInfo);
        args.putBoolean("com.nets.smartbuddy.args.ARG_HR_NOTIFIED_DIALOG", hrNotifiedDialog);
        args.putBoolean("com.nets.smartbuddy.args.ARG_IS_NEW_CHILD", isNewChild);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Variant that carries isOta and the wearable name but no child name, ChildDevice or new-child
     * flag. The child name therefore comes from childInfo when one is given, and isNewChild reads
     * as false.
     */
    public static FirmwareUpgradeFragment4 newInstance(String deviceName, String deviceAddress, String wearableName, boolean isOta, String downloadFile, String newFirmwareVersion, Child childInfo, boolean hrNotifiedDialog){
        FirmwareUpgradeFragment4 fragment = new FirmwareUpgradeFragment4();
        Bundle args = new Bundle();
        args.putString("com.nets.smartbuddy.args.ARG_DEVICE_NAME", deviceName);
        args.putString("com.nets.smartbuddy.args.ARG_DEVICE_ADDRESS", deviceAddress);
        args.putString("com.nets.smartbuddy.args.ARG_WEARABLE_NAME", wearableName);
        args.putBoolean("com.nets.smartbuddy.args.ARG_IS_OTA", isOta);
        args.putString("com.nets.smartbuddy.args.ARG_DOWNLOAD_FILE", downloadFile);
        args.putString("com.nets.smartbuddy.args.ARG_NEW_FIRMWARE_VERSION", newFirmwareVersion);
        args.putParcelable("com.nets.smartbuddy.args.ARG_CHILD_INFO", childInfo);
        args.putBoolean("com.nets.smartbuddy.args.ARG_HR_NOTIFIED_DIALOG", hrNotifiedDialog);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, before the arguments are read and even when there are none.
        WatchSyncController.getInstance(getActivity()).stopRecoveryIfActive();
        if (getArguments() != null) {
            this.deviceName = getArguments().getString("com.nets.smartbuddy.args.ARG_DEVICE_NAME");
            String deviceAddress = getArguments().getString("com.nets.smartbuddy.args.ARG_DEVICE_ADDRESS");
            this.isOta = getArguments().getBoolean("com.nets.smartbuddy.args.ARG_IS_OTA");
            this.childName =  getArguments().getString("com.nets.smartbuddy.args.ARG_CHILD_NAME");
            String downloadFile =  getArguments().getString("com.nets.smartbuddy.args.ARG_DOWNLOAD_FILE");
            this.childWearable = (ChildDevice)  getArguments().getSerializable("com.nets.smartbuddy.args.ARG_CHILD_WEARABLE");
            this.isNewChild =  getArguments().getBoolean("com.nets.smartbuddy.args.ARG_IS_NEW_CHILD", false);
            String newFirmwareVersion =  getArguments().getString("com.nets.smartbuddy.args.ARG_NEW_FIRMWARE_VERSION");
            FirmwareUpdate updateResponse = (FirmwareUpdate)  getArguments().getSerializable("com.nets.smartbuddy.args.ARG_UPDATE_RESPONSE");
            // A FirmwareUpdate takes priority over any separately passed file and version.
            if(updateResponse != null){
                downloadFile = updateResponse.getFileName();
                newFirmwareVersion = updateResponse.getVersion();
            }
            this.wearableName =  getArguments().getString("com.nets.smartbuddy.args.ARG_WEARABLE_NAME");
            Child childInfo = getArguments().getParcelable("com.nets.smartbuddy.args.ARG_CHILD_INFO");
            hrNotified =  getArguments().getBoolean("com.nets.smartbuddy.args.ARG_HR_NOTIFIED_DIALOG");

            // An empty or missing name falls back to childInfo's name, which can itself be null.
            if(childName == null || childName.isEmpty()){
                if(childInfo != null){
                    childName = childInfo.getName();
                }
            }

            if(wearableName == null || wearableName.isEmpty()){
                if(childWearable != null){
                    wearableName = childWearable.getBLEId();
                }
            }

            // Configuration runs only when arguments exist, yet onCreateView starts a session
            // either way.
            WatchSyncController.getInstance(getActivity()).configure(deviceName, deviceAddress, isOta, downloadFile, childWearable, newFirmwareVersion, updateResponse, wearableName, childInfo, hrNotified, isNewChild);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the screen on while the view exists. onDestroyView turns this off again.
        AppUtils.getInstance().setKeepScreenOn(getActivity(), true);

        rootView =inflater.inflate(R.layout.fragment_firmware_upgrade, container, false);
        stateText = (TextView) rootView.findViewById(R.id.txt_state);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        percentageText = (TextView) rootView.findViewById(R.id.txt_percentage);
        modelText = (TextView) rootView.findViewById(R.id.txtModel);
        titleText = (TextView) rootView.findViewById(R.id.txt_title);
        TextView descText = (TextView) rootView.findViewById(R.id.txt_desc);
        descText.setText(R.string.oad_md1_warning);
        // A ChildDevice supplies the title's child name and the model text. Otherwise the title
        // uses childName and the model line shows deviceName.
        if(childWearable != null){
            String title = getResources().getString(R.string.child_watch, childWearable.getChildName());
            titleText.setText(title);
            modelText.setText(childWearable.getModelName());
        }else{
            modelText.setText(deviceName);
            String title = getResources().getString(R.string.child_watch, this.childName);
            titleText.setText(title);
        }
        // For OTA the model line always shows deviceName, replacing the ChildDevice model name set
        // above.
        if(isOta){
            modelText.setText(deviceName);
        }

        rootView.findViewById(R.id.btn_back).setOnClickListener(this);

        // firmwareListener writes straight into the views found above, so it is registered only
        // after they are bound.
        WatchSyncController.getInstance(getActivity()).setListener(firmwareListener);

        // Nordic models whose name contains "SM2" start a GATT session, other Nordic models a BLE
        // session, and all other models a classic session. wearableName must be non-null whenever
        // the model check passes.
        if(DeviceModelConfig.isNordicForModel(AppUtils.getInstance().getOptions(), wearableName)){
            if(wearableName.contains("SM2")){
                WatchSyncController.getInstance(getActivity()).startGattSession();
            }
            else{
                WatchSyncController.getInstance(getActivity()).startBleSession();
            }
        }
        else{
            WatchSyncController.getInstance(getActivity()).startClassicSession();
        }
        // Set true after the session starts. The cancel dialog's Yes action sets it false before
        // stopping the controller.
        WatchSyncController.getInstance(getActivity()).shouldPopBackStack = true;
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(lifecycleHelper != null){
            lifecycleHelper.attach(getActivity());
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Each resume hides the back button and makes the back key do nothing, until
        // firmwareListener receives onLoading(true).
        updateBackButton(false);
        // Requests the permission again on every resume while it is still missing.
        if(!lifecycleHelper.hasPermission(getActivity())){
            lifecycleHelper.requestPermission(getActivity(), true);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        if(lifecycleHelper != null){
            lifecycleHelper.detach();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the keep-screen-on flag that onCreateView set.
        AppUtils.getInstance().setKeepScreenOn(getActivity(), false);
        // The target fragment gets request code 1405 with RESULT_OK and no data each time the view
        // is destroyed, whether the upgrade completed or was cancelled.
        if(getTargetFragment() != null){
            getTargetFragment().onActivityResult(1405, Activity.RESULT_OK, null);
        }
        // This also runs after a cancel has already called stopIfActive.
        WatchSyncController.getInstance(getActivity()).stopIfActive();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only while the controller is active and are otherwise dropped.
        if(WatchSyncController.getInstance(getActivity()).isActive()){
            WatchSyncController.getInstance(getActivity()).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(WatchSyncController.getInstance(getActivity()).isActive()){
            WatchSyncController.getInstance(getActivity()).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the back button is wired to this listener. It opens the cancel confirmation.
        switch (view.getId()){
            case R.id.btn_back:{
                showCancelDialog();
            }break;
        }
    }

    /**
     * Passes controller updates straight to the views: status to the state line, messages to the
     * percentage line, progress to the bar, and the loading flag to the back controls.
     */
    private WatchSyncController.StatusListener firmwareListener = new WatchSyncController.StatusListener() {
        @Override
        public void onStatus(String text) {
            stateText.setText(text);
        }

        @Override
        public void onMessage(String text) {
            percentageText.setText(text);
        }

        @Override
        public void onProgress(int progress) {
            progressBar.setProgress(progress);
        }

        // true shows the back button and makes the back key open the cancel dialog. false hides
        // the button and makes the back key do nothing.
        @Override
        public void onLoading(boolean loading) {
            updateBackButton(loading);
        }
    };

    /**
     * Cancel-dialog answers. No is only tracked. Yes is tracked, stops the controller, and then
     * either closes the screen or offers heart-rate settings.
     */
    MessageDialog.DialogActionListener dialogListener = new MessageDialog.DialogActionListener() {
        @Override
        public void onNegative(DialogFragment dialog) {
            AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnCancelSoftwareUpdate_No, null, getActivity());

        }

        @Override
        public void onPositive(DialogFragment dialog) {
            AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnCancelSoftwareUpdate_Yes, null, getActivity());
            // Read before stopIfActive runs, so finishOrShowHrDialog gets the value from before
            // the stop.
            boolean fromSetup = WatchSyncController.getInstance(getActivity()).setupMode;
            // Set false before stopIfActive. This fragment then closes itself or shows the prompt
            // through finishOrShowHrDialog.
            WatchSyncController.getInstance(getActivity()).shouldPopBackStack = false;
            WatchSyncController.getInstance(getActivity()).stopIfActive();
            finishOrShowHrDialog(fromSetup);
        }

        @Override
        public void onNeutral(DialogFragment dialog) {

        }
    };

    /**
     * Opened both from the on-screen back button and from the back key while enabled. Answers go
     * to dialogListener.
     */
    private void showCancelDialog(){
        MessageDialog dialog = MessageDialog.newInstance(R.string.cancel, R.string.cancel_ota_process);
        dialog.setListener(dialogListener);
        dialog.setButtonLabels(getString(R.string.no), getString(R.string.yes));
        dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    /**
     * A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, not just this
     * fragment's.
     */
    private void closeFragment(){
        if(getFragmentManager() != null){
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Closes at once in setup mode or when no heart-rate prompt was requested. Otherwise an
     * existing child gets the prompt and a new child just closes. Example: setup false, hrNotified
     * true and isNewChild false shows the prompt.
     */
    private void finishOrShowHrDialog(boolean isSetupMode){
        if(isSetupMode || !hrNotified){
            closeFragment();
        }
        else{
            if(!isNewChild){
                showHrSettingsDialog();
            }
            else{
                closeFragment();
            }
        }
    }

    private void showHrSettingsDialog(){
        // Returns without showing anything when detached, because the dialog needs the activity's
        // fragment manager and the broadcast needs a context.
        if(getActivity() == null){
            return;
        }
        MessageDialog.DialogActionListener hrDialogListener = new MessageDialog.DialogActionListener() {
            @Override
            public void onNeutral(DialogFragment dialog) {
            }

            @Override
            public void onPositive(DialogFragment dialog) {
                // The dialog is dismissed allowing state loss, and the back stack is cleared
                // before the broadcast is sent.
                dialog.dismissAllowingStateLoss();
                closeFragment();
                // Local broadcast with the heart-rate navigation action. isNewChild goes with it
                // under the same key used for the arguments.
                Intent intent = new Intent();
                intent.setAction("com.nets.smartbuddy.actions.ACTION_NAVIGATION_HR_VIEW");
                intent.putExtra("com.nets.smartbuddy.args.ARG_IS_NEW_CHILD", isNewChild);
                android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

            }

            @Override
            public void onNegative(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
                closeFragment();
            }
        };

        MessageDialog dialog = MessageDialog.newInstance(0, R.string.suggest_hr_settings);
        dialog.setButtonLabels(getString(R.string.ok), getString(R.string.hr_settings));
        dialog.setListener(hrDialogListener);
        // A non-cancelable DialogFragment ignores back and outside touches, so the user must press
        // OK or the settings button.
        dialog.setCancelable(false);
        if(getActivity().getFragmentManager() != null){
            dialog.show(getActivity().getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    /**
     * Installs a new key listener on the root view on every call, capturing enabled. The view
     * takes focus so that it receives the back key.
     */
    private void updateBackButton(final boolean enabled){
        if(getView() != null){
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-up of BACK is handled, and it is always consumed: when enabled
                    // it opens the cancel dialog, otherwise nothing happens. Other keys and
                    // key-down events pass through.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if(enabled){
                                showCancelDialog();
                            }
                            else{
                                return true;
                            }
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        // Uses rootView rather than getView(), so onCreateView must have run before this is
        // called.
        if(enabled){
            rootView.findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        }
        else{
            rootView.findViewById(R.id.btn_back).setVisibility(View.GONE);
        }
    }
}
