/*
 * Runs the screen that edits one child's profile: nickname, date of birth, height, weight, school,
 * school level and avatar, plus account, auto-transfer and push-notification toggles, card links,
 * child access and watch sync. User actions go to a ChildInfoPresenter, and results come back
 * through the ChildContract.ChildView methods implemented here; those callbacks also flip a toggle
 * back when its request fails. The form is filled from loadedChild, and the same object is
 * compared with the inputs when leaving, to decide whether to warn about unsaved edits. Limits and
 * placeholder values come from the AppConfig of a ChildHubFragment two levels up, and the watch
 * sync and child access screens are added through that fragment's manager. One lastClickTime field
 * serves as the debounce for every click handler and dialog listener.
 */
package com.renretia.smartbuddy.addchild.child;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.callback.IndexedCallback;
import com.renretia.smartbuddy.customview.SchoolLevelAdapter;
import com.renretia.smartbuddy.customview.SchoolPicker;
import com.renretia.smartbuddy.model.AppConfig;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.ChildCardInfo;
import com.renretia.smartbuddy.model.ChildProfile;
import com.renretia.smartbuddy.model.ChildProfileConfig;
import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.model.School;
import com.renretia.smartbuddy.model.SchoolsResponse;
import com.renretia.smartbuddy.model.SuccessResponse;
import com.renretia.smartbuddy.model.SyncRecord;
import com.renretia.smartbuddy.model.child.profile.ChildHealthProfile;
import com.renretia.smartbuddy.model.user.AccountRequest;
import com.renretia.smartbuddy.model.user.NotificationToggleRequest;
import com.renretia.smartbuddy.childaccess.ChildAccessFragment;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.ecommerce.ActivateDialog;
import com.renretia.smartbuddy.dialog.AutoTransferDialog;
import com.renretia.smartbuddy.addchild.otp.AdditionalCardDialog;
import com.renretia.smartbuddy.childfragment.ChildAwareFragment;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.health.WatchSyncFragment;
import com.renretia.smartbuddy.dialog2.ConfirmDialogFragment;
import com.renretia.smartbuddy.dialog.card.CardOptionDialog;
import com.renretia.smartbuddy.dialog.cardupdate.CardUpdateDialog;
import com.renretia.smartbuddy.home.HomeFragment;
import com.renretia.smartbuddy.dialog.watch.WatchSetupDialog;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.ImagePickHelper;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.analytics.PageName;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChildProfileFragment extends ChildAwareFragment implements DatePickerDialog.OnDateSetListener, View.OnClickListener, AdapterView.OnItemSelectedListener, ChildContract.ChildView {
    /**
     * Searchable school list built in onViewCreated over rootView; a pick comes back through
     * schoolSelectListener, and an open search panel swallows the next click in onClick.
     */
    private SchoolPicker schoolPicker;
    /**
     * Created in onCreate and again in onCreateView if it was cleared, then destroyed and set to
     * null in onDestroyView. Most callers check for null because view callbacks can arrive after
     * that point.
     */
    private ChildInfoPresenter presenter;

    /**
     * Reports the new-child flag read from the arguments in onCreate.
     */
    public boolean isNewChildMode() {
        return isNewChild;
    }

    /**
     * Asks whether to sync the watch after a profile save. Both answers lead to
     * navigateToWatchSync and differ only in whether the health profile is passed on.
     */
    private void showSyncWatchDialog() {
        MessageDialog dialog = MessageDialog.newInstance(R.string.sync_watch, R.string.ask_sync_message);
        dialog.setListener(new MessageDialog.DialogActionListener() {
            @Override
            public void onPositive(DialogFragment fragment) {
                // 200 ms debounce against the shared lastClickTime, so a dialog tap that lands
                // within 200 ms of any earlier handled click is dropped.
                if (SystemClock.elapsedRealtime() - lastClickTime < 200)
                    return;
                lastClickTime = SystemClock.elapsedRealtime();
                // The dialog can outlive the fragment's attachment, and navigation needs a
                // fragment manager.
                if (getFragmentManager() == null)
                    return;
                // The positive button opens watch sync without the health profile (null); the
                // negative button below passes the loaded one.
                navigateToWatchSync(false);
            }

            @Override
            public void onNegative(DialogFragment fragment) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 200)
                    return;
                lastClickTime = SystemClock.elapsedRealtime();
                if (getFragmentManager() == null)
                    return;
                navigateToWatchSync(true);
            }

            @Override
            public void onNeutral(DialogFragment fragment) {

            }
        });
        // The labels are passed in the order (no, yes).
        dialog.setButtonLabels(getString(R.string.no), getString(R.string.yes));
        dialog.show(getFragmentManager(), MessageDialog.class.getCanonicalName());
    }

    private void showHealthCheckDialog() {
        // Offered to children without a wearable. It passes loadedChild and routes the dialog's
        // three outcomes to watch sync, a purchase prompt, or a single back step.
        WatchSetupDialog dialog = WatchSetupDialog.newInstance(loadedChild);
        dialog.setListener(new WatchSetupDialog.WatchSetupListener() {
            @Override
            public void onSetupWatchClicked(Child updatedChild) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 200)
                    return;
                lastClickTime = SystemClock.elapsedRealtime();
                if (getFragmentManager() == null)
                    return;
                // Setting up the watch opens sync with the loaded health profile attached.
                navigateToWatchSync(true);
            }

            @Override
            public void onBuyWatchClicked() {
                if (SystemClock.elapsedRealtime() - lastClickTime < 200)
                    return;
                lastClickTime = SystemClock.elapsedRealtime();
                if (getFragmentManager() == null)
                    return;
                // Both buttons of the purchase prompt clear the whole back stack of this
                // fragment's manager and leave the profile flow entirely.
                ActivateDialog activateDialog = new ActivateDialog();
                activateDialog.setListener(new MessageDialog.DialogActionListener() {
                    @Override
                    public void onPositive(DialogFragment fragment) {
                        if (getFragmentManager() == null)
                            return;
                        getFragmentManager().popBackStack(null, FragmentManager
                            .POP_BACK_STACK_INCLUSIVE);
                    }

                    @Override
                    public void onNegative(DialogFragment fragment) {
                        if (getFragmentManager() == null)
                            return;
                        getFragmentManager().popBackStack(null, FragmentManager
                            .POP_BACK_STACK_INCLUSIVE);
                    }

                    @Override
                    public void onNeutral(DialogFragment fragment) {

                    }
                });
                activateDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());

            }

            @Override
            public void onCancelClicked() {
                if (SystemClock.elapsedRealtime() - lastClickTime < 200)
                    return;
                lastClickTime = SystemClock.elapsedRealtime();
                if (getFragmentManager() == null)
                    return;
                // Cancelling removes only the top back-stack entry.
                getFragmentManager().popBackStack();
            }
        });
        dialog.show(getFragmentManager(), WatchSetupDialog.class.getCanonicalName());
    }

    /**
     * Opens the watch sync screen on top of the child hub, optionally passing the current health profile.
     */
    private void navigateToWatchSync(boolean isFormBackPressed) {
        // The child's height and weight must satisfy the AppConfig limits before sync can start;
        // otherwise an error asks for an update and nothing is navigated. A null loadedChild skips
        // this check.
        if (loadedChild != null && !loadedChild.matchesHealthCondition(limits)) {
            MessageDialog.newInstance(R.string.error, R.string.please_update_height_weight)
                    .show(getFragmentManager(), MessageDialog.class.getCanonicalName());
            return;
        }
        // Removes the top entry of this fragment's back stack before the new screen is added. The
        // method then needs a grandparent fragment to host the sync screen and returns quietly
        // without one.
        getFragmentManager().popBackStack();
        if (getParentFragment() == null || getParentFragment().getParentFragment() == null)
            return;
        // Set before the transaction so onDestroyView does not report a 1405 result to the target
        // fragment once sync has taken over.
        watchSyncShown = true;
        // true passes the loaded health profile on to the sync screen; false passes null.
        Fragment fragment = isFormBackPressed ?
                WatchSyncFragment.newInstance(isNewChild, loadedChild, loadedChild.getHealthProfile()) :
                WatchSyncFragment.newInstance(isNewChild, loadedChild, null);

        // Only a ChildHubFragment grandparent is used as host; any other grandparent ends the
        // method after the back-stack pop above.
        if (getParentFragment() == null ||
                !(getParentFragment().getParentFragment() instanceof ChildHubFragment))
            return;
        // 1405 is the request code the hub receives for screens opened from here. onActivityResult
        // in this class treats the same code as a return from such a screen.
        fragment.setTargetFragment(getParentFragment().getParentFragment(), 1405);
        FragmentTransaction transaction = getParentFragment().getParentFragment()
                .getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                R.animator.slide_in_right, R.animator.slide_out_left);
        // The sync screen is added on the hub's manager into main_container, not replaced, and
        // this fragment is hidden in the same transaction so the back stack can bring it back.
        transaction.add(R.id.main_container, fragment,
                FragmentTag.WatchSyncFragment.getName());
        transaction.addToBackStack(FragmentTag.WatchSyncFragment.getName());
        transaction.hide(this);
        transaction.commit();
    }

    /**
     * Create a new instance of ChildProfileFragment
     */
    public static ChildProfileFragment newInstance(boolean isAdd, Child updatedChild, boolean isFromWatchDashboard, boolean isFromHealth) {
        // Keys mix two prefixes, and onCreate must read them with exactly the same strings.
        // isFromHealth selects a one-step back navigation, and isFromWatchDashboard routes saves
        // straight to watch sync.
        ChildProfileFragment fragment = new ChildProfileFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.renretia.smartbuddy.args.ARG_EXTRA_CHILD", updatedChild);
        args.putBoolean("com.nets.smartbuddy.args.ARG_IS_NEW_CHILD", isAdd);
        args.putBoolean(".args.ARG_IS_FROM_WATCH_DASHBOARD", isFromWatchDashboard);
        args.putBoolean("com.nets.smartbuddy.args.ARG_IS_HEALTH", isFromHealth);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Create a new instance of ChildProfileFragment
     */
    public static ChildProfileFragment newInstance(boolean isAdd, Child updatedChild) {
        // Leaves the health and watch-dashboard flags unset, so onCreate reads them as false.
        ChildProfileFragment fragment = new ChildProfileFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.renretia.smartbuddy.args.ARG_EXTRA_CHILD", updatedChild);
        args.putBoolean("com.nets.smartbuddy.args.ARG_IS_NEW_CHILD", isAdd);
        fragment.setArguments(args);
        return fragment;
    }

    public ChildProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Inflated layout; onDestroyView uses it to hide the keyboard and showChildAccessUsername
     * looks up a view in it.
     */
    private View rootView;
    /**
     * Success dialog shown after a save. Its neutral button runs syncDialogListener.
     */
    private MessageDialog updateSuccessDialog;
    /**
     * Child as last returned by the presenter or a broadcast, distinct from the argument child
     * that supplies the id for requests. It drives the form, the unsaved-changes check and the
     * sync decisions.
     */
    private Child loadedChild;
    private CircleImageView avatarImage;
    private EditText nicknameInput;
    private EditText dateOfBirthInput;
    private EditText heightInput;
    private EditText weightInput;
    private Button sbUpdateButton;
    private Button schoolButton;
    private Spinner schoolLevelSpinner;

    // card info
    private TextView chipNoValue;
    private TextView watchValue;
    private TextView ccCardValue;
    private TextView ezlinkCardValue;
    private Button watchUpdateButton;
    private Button ccCardButton;
    private Button ezlinkCardButton;
    private Button childAccessButton;

    // ui toggles
    private Switch disableAccountSwitch;
    private ImageView disableAccountInfoIcon;
    private Switch autoTransferSwitch;
    private ImageView autoTransferInfoIcon;

    private boolean isFromWatchDashboard = false;

    /**
     * null when the avatar is untouched, "delete" after clearing, "update" after a finished crop.
     * Any non-null value counts as an unsaved change and is sent with the save request.
     */
    private String avatarAction;
    private ChildHubFragment childManagerFragment;

    /**
     * Elapsed-realtime timestamp of the last accepted click, shared by onClick (1000 ms window)
     * and the dialog listeners (200 ms window).
     */
    private long lastClickTime = 0;
    /**
     * Display format of the date-of-birth field. Values are converted to and from "yyyy/MM/dd"
     * when loading and saving.
     */
    private String dateFormat = "dd MMM yyyy";

    /**
     * Limits from the hub fragment. When null, validations that depend on it are skipped and the
     * height and weight placeholders fall back to 20 and 200.
     */
    private AppConfig limits;
    /**
     * Schools in server order. An entry at index i appears at position i + 1 in schoolNames,
     * because position 0 holds the prompt.
     */
    private List<School> schools;
    /**
     * Stays null until showResponse receives a school list; reload and onResume use it to tell
     * whether schools still need loading.
     */
    private List<School> responseSchools;
    /**
     * Prompt followed by each school's name, as handed to the school picker.
     */
    private List<String> schoolNames;
    private List<String> schoolLevels;
    private SchoolLevelAdapter schoolLevelAdapter;
    private boolean isNewChild;
    private boolean isHealthFlow;


    private ProgressDialog progressDialog;
    private Uri cameraImageUri;

    /**
     * Position in schoolNames of the chosen school, with 0 meaning the prompt.
     * schools.get(schoolIndex - 1) is the chosen school, so it must be at least 1 before
     * buildUpdateRequest runs.
     */
    private int schoolIndex;
    private Switch pushNotificationSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            child = getArguments().getParcelable("com.renretia.smartbuddy.args.ARG_EXTRA_CHILD");
            isNewChild = getArguments().getBoolean("com.nets.smartbuddy.args.ARG_IS_NEW_CHILD");
            isHealthFlow = getArguments().getBoolean("com.nets.smartbuddy.args.ARG_IS_HEALTH");
            isFromWatchDashboard = getArguments().getBoolean(".args.ARG_IS_FROM_WATCH_DASHBOARD");
        }
        presenter = new ChildInfoPresenter(this);
        trackProfileEdit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_child_profile, container, false);
        // onDestroyView clears the presenter, so a view recreated after a back-stack return needs
        // a new one.
        if (presenter == null)
            presenter = new ChildInfoPresenter(this);
        // The hub sits two levels up; without it the bottom-nav calls, the child access screen and
        // the AppConfig limits are all skipped.
        if (getParentFragment() != null &&
                getParentFragment().getParentFragment() != null &&
                getParentFragment().getParentFragment() instanceof ChildHubFragment) {
            childManagerFragment = (ChildHubFragment) getParentFragment().getParentFragment();
        }

        if (childManagerFragment != null && childManagerFragment.getAccountStatus() != null)
            limits = childManagerFragment.getAccountStatus();

        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        rootView.findViewById(R.id.img_show_more).setOnClickListener(this);
        avatarImage = rootView.findViewById(R.id.img_avatar);
        dimView = rootView.findViewById(R.id.view_dim);
        dimView.setOnClickListener(this);
        disableAccountSwitch = rootView.findViewById(R.id.sw_disable_account);
        disableAccountInfoIcon = rootView.findViewById(R.id.img_disable_account_info);
        autoTransferInfoIcon = rootView.findViewById(R.id.img_auto_transfer_info);
        nicknameInput = rootView.findViewById(R.id.edt_child_nickname);
        dateOfBirthInput = rootView.findViewById(R.id.edt_date_of_birth);
        heightInput = rootView.findViewById(R.id.edt_height);
        weightInput = rootView.findViewById(R.id.edt_weight);
        chipNoValue = rootView.findViewById(R.id.txt_chip_no_value);
        watchValue = rootView.findViewById(R.id.txt_watch_value);
        ccCardValue = rootView.findViewById(R.id.txt_cc_card_value);
        ezlinkCardValue = rootView.findViewById(R.id.txt_ezlink_card_value);
        sbUpdateButton = rootView.findViewById(R.id.btn_sb_update);
        autoTransferSwitch = rootView.findViewById(R.id.sw_transfer_posbkid);
        // Auto-transfer uses a click listener rather than a check listener, so setChecked calls
        // made elsewhere to revert it do not send another request.
        autoTransferSwitch.setOnClickListener(this);

        schoolButton = rootView.findViewById(R.id.spn_select_school);
        schoolLevelSpinner = rootView.findViewById(R.id.spn_school_level);
        schools = new ArrayList<>();
        schoolNames = new ArrayList<>();
        // Position 0 of the name list is always the prompt, which keeps the offset of one between
        // schoolNames and schools.
        schoolNames.add(getResources().getString(R.string.school_prompt));

        schoolButton.setOnClickListener(this);

        schoolLevels = new ArrayList<>();
        // Position 0 of the level list is the prompt, and validateSchoolLevel rejects it.
        schoolLevels.add(getResources().getString(R.string.school_level_prompt));
        schoolLevelAdapter = new SchoolLevelAdapter(getActivity(), R.layout.item_child_spinner, schoolLevels);
        schoolLevelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        schoolLevelAdapter.setTypefaceAsset(getString(R.string.avenir_medium));
        schoolLevelSpinner.setAdapter(schoolLevelAdapter);
        schoolLevelSpinner.setOnItemSelectedListener(this);

        // show child access account
        childAccessButton = rootView.findViewById(R.id.btn_child_access);
        childAccessButton.setOnClickListener(this);


        // bottom buttons
        rootView.findViewById(R.id.btn_submit).setOnClickListener(this);

        watchUpdateButton = rootView.findViewById(R.id.btn_watch_update);
        watchUpdateButton.setOnClickListener(this);

        ccCardButton = rootView.findViewById(R.id.btn_cc_card);
        ccCardButton.setOnClickListener(this);

        ezlinkCardButton = rootView.findViewById(R.id.btn_ezlink_card);
        ezlinkCardButton.setOnClickListener(this);

        sbUpdateButton.setOnClickListener(this);
        // Not focusable, so a tap raises a click that opens the date picker instead of the
        // keyboard.
        dateOfBirthInput.setFocusable(false);
        dateOfBirthInput.setOnClickListener(this);
        disableAccountInfoIcon.setOnClickListener(this);
        // The switch has already flipped when the click arrives, so updateAccountStatus reads the
        // new state.
        disableAccountSwitch.setOnClickListener(this);

        autoTransferInfoIcon.setOnClickListener(this);
        avatarImage.setOnClickListener(this);

        // The root must hold focus for the key listener below to receive the hardware back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacts only to ACTION_UP, so one press runs handleBackPress once rather than for
                // both down and up events.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    handleBackPress();
                    return true;
                }
                return false;
            }
        });
        nicknameInput.setOnEditorActionListener(editorActionListener);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built here rather than in onCreateView because it attaches to the finished rootView.
        schoolPicker = new SchoolPicker(getActivity(), rootView, schoolSelectListener);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nets.smartbuddy.args.ARG_ACCOUNT_SUCCESS");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_UPDATE_CHILD_PROFILE");
        // Registered for the view's lifetime and unregistered in onDestroyView; it handles
        // child-access account creation and profile updates sent from other screens.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, filter);

        CoordinatorLayout bottomSheetLayout = view.findViewById(R.id.bottom_sheet);
        final RelativeLayout deleteProfileLayout = bottomSheetLayout.findViewById(R.id.rl_delete_profile);
        pushNotificationSwitch = bottomSheetLayout.findViewById(R.id.sw_push_notification);
        pushNotificationSwitch.setOnClickListener(this);
        deleteProfileLayout.setOnClickListener(this);

        // The bottom sheet holds delete-profile and push-notification controls; its callback hides
        // the dim view once the sheet is hidden.
        bottomSheet = BottomSheetBehavior.from(bottomSheetLayout);
        bottomSheet.setBottomSheetCallback(bottomSheetCallback);
    }

    public void toggleBottomSheet() {
        // The dim view stays visible while the sheet closes so its background can fade back.
        // bottomSheetCallback hides it when the sheet reaches STATE_HIDDEN.
        dimView.setVisibility(View.VISIBLE);

        // The dim view's background must be a TransitionDrawable; the 200 ms transition fades it
        // in on open and reverses on close.
        TransitionDrawable background = (TransitionDrawable) dimView.getBackground();
        if (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            background.startTransition(200);
        } else {
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
            background.reverseTransition(200);
        }
    }

    /**
     * Height placeholder: the configured minimum height, or 20 without limits. A child whose
     * stored height equals it shows an empty height field.
     */
    private int getDefaultHeight() {
        return limits != null ? limits.getMinHeight() : 20;
    }

    /**
     * Weight placeholder: the configured maximum weight, or 200 without limits, used the same way
     * as the height placeholder.
     */
    private int getDefaultWeight() {
        return limits != null ? limits.getMaxWeight() : 200;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The hub's bottom navigation is hidden while this screen is resumed and shown again in
        // onPause.
        if (childManagerFragment != null)
            childManagerFragment.setBottomNavVisible(false);

        // A visible dim view means the sheet was left in use; toggling hides it when it is
        // expanded.
        if (dimView.getVisibility() == View.VISIBLE)
            toggleBottomSheet();

        // Reloads when schools were never loaded, no child is loaded, or the argument child's id
        // differs from the loaded one. Otherwise a return from another screen keeps the current,
        // possibly edited, form.
        if ((responseSchools == null || loadedChild == null || loadedChild.getId() != child.getId())) {
            reload();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (childManagerFragment != null)
            childManagerFragment.setBottomNavVisible(true);
    }

    @Override
    public void onChildSelected(Child updatedChild) {
        // A newly selected child discards any pending avatar change before its data is reloaded.
        avatarAction = null;
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            reload();
        } else {
            MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager
                    (), MessageDialog.class.getSimpleName());
        }
    }



    private void handleBackPress() {
        if (loadedChild != null) {
            // Builds the stored values the way populateForm displays them: date reformatted,
            // weight as an int, and a height or weight equal to its placeholder shown as empty.
            // The form is then compared against them.
            String dob = "";
            if (!TextUtils.isEmpty(loadedChild.getDateOfBirth()))
                dob = CommonUtils.reformatDate("yyyy/MM/dd", dateFormat, loadedChild.getDateOfBirth());
            String weight = "";
            String height = "";
            if (loadedChild.getHealthProfile() != null) {
                try {
                    // A null weight makes String.valueOf receive "" and yields an empty string;
                    // otherwise it is the whole number, so 31.8 kg compares as "31".
                    weight = String.valueOf(loadedChild.getHealthProfile().getWeight() != null ? loadedChild.getHealthProfile().getWeight().intValue() : "");
                    if (weight.trim().equals(String.valueOf(getDefaultWeight())))
                        weight = "";

                    height = String.valueOf(loadedChild.getHealthProfile().getHeight() != null ? loadedChild.getHealthProfile().getHeight().intValue() : "");
                    if (height.trim().equals(String.valueOf(getDefaultHeight())))
                        height = "";
                } catch (Exception e) {
                }
            }

            // Any difference in name, date, height, weight, school, level, or a pending avatar
            // action asks for confirmation before leaving; equal values leave at once.
            if (!loadedChild.getName().equals(nicknameInput.getText().toString()) || !dob.equals(dateOfBirthInput.getText().toString()) || !height.equals(heightInput.getText().toString()) || !weight.equals(weightInput.getText().toString()) || isSchoolChanged() || isSchoolLevelChanged() || avatarAction != null) {
                MessageDialog dialog = MessageDialog.newInstance(R.string.cancel_edit_child_title, R.string.cancel_add_child_message);
                dialog.setButtonLabels(getString(R.string.no), getString(R.string.yes));
                dialog.setListener(cancelEditListener);
                dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else {
                // In the health flow only this screen is popped; otherwise the whole back stack of
                // this manager is cleared.
                if (!isHealthFlow) {
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else {
                    getFragmentManager().popBackStack();
                }
                // After adding a new child, leaving broadcasts a request to open the allowance
                // screen.
                if (isNewChild) {
                    Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_OPEN_ALLOWANCE");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            }

        } else {
            if (!isHealthFlow) {
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                getFragmentManager().popBackStack();
            }
        }
    }

    private boolean isSchoolChanged() {
        if (loadedChild != null) {
            // When the stored school has a non-empty level, the displayed school name is compared
            // with the stored one. Otherwise only the prompt text counts as unchanged. Without a
            // loaded child the method reports a change.
            if (loadedChild.getSchool() != null && loadedChild.getSchool().getLevel() != null && !loadedChild.getSchool().getLevel().isEmpty()){
                return !loadedChild.getSchool().getSchoolName().equals(schoolButton.getText().toString());
            } else if (schoolButton.getText().toString().equals(getString(R.string.school_prompt))) {
                return false;
            }
        }
        return true;
    }

    private boolean isSchoolLevelChanged() {
        if (loadedChild != null) {
            // When the stored school has a name, the stored level is compared with the spinner
            // item, with "" standing in for no selection. Otherwise only the level prompt counts
            // as unchanged.
            if (loadedChild.getSchool() != null && loadedChild.getSchool().getSchoolName() != null && !loadedChild.getSchool().getSchoolName().isEmpty()){
                return !TextUtils.equals(loadedChild.getSchool().getLevel(), schoolLevelSpinner.getSelectedItem() != null ? schoolLevelSpinner.getSelectedItem().toString() : "");
            }
            else if (getString(R.string.school_level_prompt).equals(schoolLevelSpinner.getSelectedItem() != null ? schoolLevelSpinner.getSelectedItem().toString() : ""))
                return false;
        }
        return true;
    }

    /**
     * Informational dialog with a custom text colour, shown on the activity's fragment manager.
     */
    private void showMessageDialog(int title, int rule) {
        MessageDialog dialog = MessageDialog.newInstance(title, rule);
        dialog.setTextColor(R.color.warm_grey_two_color);
        dialog.show(getActivity().getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    @Override
    public void onClick(View v) {
        // Closes the keyboard on every click, even one that is then dropped by the debounce.
        CommonUtils.hideKeyboard(v);
        if (v.getId() != R.id.view_dim){
            // Taps on the dim view skip the debounce so the sheet can always be closed. For
            // example, a click at 5000 ms blocks another until 6000 ms, since 5999 - 5000 is under
            // 1000.
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                return;
            }
        }
        // Even clicks that an open school search then swallows update the timestamp.
        lastClickTime = SystemClock.elapsedRealtime();

        // An open school picker consumes the click and is closed
        if (v.getId() != R.id.spn_select_school || v.getId() != R.id.btn_back) {
            if (schoolPicker != null && schoolPicker.isSearchVisible()) {
                schoolPicker.setSearchVisible(false, null);
                return;
            }
        }

        switch (v.getId()) {
            case R.id.img_show_more:
            case R.id.view_dim:
                toggleBottomSheet();
                break;
            case R.id.rl_delete_profile:
                confirmDeleteProfile();
                break;
            case R.id.btn_back:
                handleBackPress();
                break;
            case R.id.btn_child_access:
                // Child access needs both the hub and a loaded child. The new screen is added on
                // the hub's manager with request code 1405, and this fragment is not hidden.
                if (childManagerFragment != null && loadedChild != null) {
                    Fragment childAccountFragment = ChildAccessFragment.newInstance(loadedChild.getUserName(),
                            child, PrefsStore.getInstance(getActivity()).getXToken());

                    childAccountFragment.setTargetFragment(childManagerFragment, 1405);
                    FragmentTransaction transaction = childManagerFragment.getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.
                                    slide_out_right,
                            R.animator.slide_in_right, R.animator.slide_out_left);
                    transaction.add(R.id.main_container, childAccountFragment, ChildAccessFragment.class
                            .getSimpleName());
                    transaction.addToBackStack(ChildAccessFragment.class.getSimpleName());
                    transaction.commit();
                }
                break;
            case R.id.btn_submit:
                // validateForm shows its own error dialog and focuses the field, so a failed check
                // only stops the submit.
                if (validateForm()) {
                    submitProfileUpdate();
                }
                break;
            case R.id.img_auto_transfer_info:
                showMessageDialog(R.string.auto_transfer_POTBkid,
                        R.string.auto_transfer_saving_info);
                break;
            case R.id.sw_transfer_posbkid:
                updateAutoTransfer();
                break;
            case R.id.sw_disable_account:
                updateAccountStatus();
                break;
            case R.id.sw_push_notification:
                updatePushNotification();
                break;
            case R.id.btn_sb_update:
                // A locked SB card goes through CardUpdateDialog; otherwise a CardOptionDialog
                // with option 2 is shown. Both end in linkSbCard when activation is chosen.
                if (loadedChild != null && loadedChild.isSbCardLocked()) {
                    startSbCardVerification();
                } else {
                    startPinVerification();
                }
                break;
            case R.id.btn_watch_update:
                // Direct opening of watch sync, unlike navigateToWatchSync: no back-stack pop, and
                // this fragment is not hidden. It still sets watchSyncShown and needs a
                // ChildHubFragment grandparent.
                if (loadedChild != null && loadedChild.matchesHealthCondition(limits)) {
                    watchSyncShown = true;
                    Fragment fragment = WatchSyncFragment.newInstance(isNewChild, loadedChild, loadedChild.getHealthProfile());

                    if (getParentFragment() == null ||
                            !(getParentFragment().getParentFragment() instanceof ChildHubFragment))
                        return;

                    fragment.setTargetFragment(getParentFragment().getParentFragment(), 1405);
                    FragmentTransaction transaction = getParentFragment().getParentFragment()
                            .getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.animator.slide_in_left, R.animator
                                    .slide_out_right,
                            R.animator.slide_in_right, R.animator.slide_out_left);
                    transaction.add(R.id.main_container, fragment,
                            FragmentTag.WatchSyncFragment.getName());
                    transaction.addToBackStack(FragmentTag.WatchSyncFragment.getName());
                    transaction.commit();

                } else {
                    MessageDialog dialog = MessageDialog.newInstance(
                            getString(R.string.input_correct_child_health_profile_title), getString(R.string
                                    .input_correct_child_health_profile));
                    dialog.show(getFragmentManager(), MessageDialog.class.getCanonicalName());
                    break;
                }
                break;
            case R.id.btn_cc_card:
                // The card dialogs use the argument child's id and the currently shown number, or
                // null when nothing is linked. Code 140596 identifies them as this fragment's
                // targets.
                AdditionalCardDialog dialog = AdditionalCardDialog.newInstance(String.valueOf(child.getId
                        ()), "CONCESSION", getLinkedCardValue(ccCardValue,
                        "CONCESSION"));
                dialog.setTargetFragment(this, 140596);
                dialog.show(getFragmentManager(), AdditionalCardDialog.class.getCanonicalName());
                break;
            case R.id.btn_ezlink_card:
                AdditionalCardDialog ezLinkDialog = AdditionalCardDialog.newInstance(String.valueOf
                        (child.getId()), "EZLINK",
                        getLinkedCardValue(ezlinkCardValue, "EZLINK"));
                ezLinkDialog.setTargetFragment(this, 140596);
                ezLinkDialog.show(getFragmentManager(), AdditionalCardDialog.class.getCanonicalName());
                break;
            case R.id.img_avatar:
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnChangeImage, null, getActivity());
                showAvatarPicker();
                break;
            case R.id.edt_date_of_birth:
                CommonUtils.hideKeyboard(v);
                Calendar calendar = Calendar.getInstance();
                String dob = dateOfBirthInput.getText().toString();

                // Without age limits the picker allows any past date up to now and sets no
                // minimum. With limits, the presenter computes both bounds from the age config.
                Long maxDob = calendar.getTimeInMillis();
                Long minDob = null;
                if (presenter != null && limits != null && limits.getHealthProfileConfig() != null) {
                    maxDob = presenter.computeMaxDateMillis(limits.getHealthProfileConfig().getAgeConfig());
                    minDob = presenter.computeMinDateMillis(limits.getHealthProfileConfig().getAgeConfig());
                }
                // An unparsable field is ignored, leaving the picker on today. An empty field
                // starts it on the latest allowed date.
                if (!TextUtils.isEmpty(dob)) {
                    SimpleDateFormat simpl = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
                    try {
                        Date d = simpl.parse(dob);
                        if (d != null) {
                            calendar.setTime(d);
                        }
                    } catch (ParseException e) {
                    }
                } else {
                    if (maxDob != null) {
                        calendar.setTimeInMillis(maxDob);
                    }
                }
                // DatePickerDialog months are zero-based like Calendar.MONTH, so the values go in
                // unchanged, and onDateSet receives them the same way.
                DatePickerDialog picker = new DatePickerDialog(getActivity(), this,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get
                        (Calendar.DAY_OF_MONTH));
                if (maxDob != null) {
                    picker.getDatePicker().setMaxDate(maxDob);
                }
                if (minDob != null) {
                    picker.getDatePicker().setMinDate(minDob);
                }
                picker.show();
                break;
            case R.id.spn_select_school:
                // Opens the search with the current selection as a list position, one less than
                // schoolIndex; with nothing chosen that is -1.
                if (schoolPicker != null) {
                    schoolPicker.setSearchVisible(true, schoolIndex - 1);
                }
                break;
            case R.id.img_disable_account_info:
                showMessageDialog(R.string.disable_account,
                        R.string.disable_account_info);
                break;
            default:
                break;
        }
    }

    /**
     * Offers SB card options for a locked card, passing the masked number from loadedChild when
     * one is shown.
     */
    private void startSbCardVerification() {
        CardUpdateDialog dialog = CardUpdateDialog.newInstance("SBCard", getLinkedCardValue
                (chipNoValue, "SBCard"));
        dialog.setListener(new CardOptionDialog.CardOptionListener() {

            @Override
            public void onActivateClicked() {
                linkSbCard();
            }

            @Override
            public void onApplyClicked() {

            }
        });
        dialog.show(getFragmentManager(), CardOptionDialog.class.getCanonicalName());
    }

    /**
     * Offers SB card options as option 2 when the card is not locked; applying is not handled
     * here.
     */
    private void startPinVerification() {
        CardOptionDialog dialog = CardOptionDialog.newInstance(2);
        dialog.setListener(new CardOptionDialog.CardOptionListener() {
            @Override
            public void onActivateClicked() {
                linkSbCard();
            }

            @Override
            public void onApplyClicked() {

            }
        });
        dialog.show(getFragmentManager(), CardOptionDialog.class.getCanonicalName());
    }

    /**
     * Opens the card entry dialog for an SB card, with this fragment as target under code 140596.
     */
    private void linkSbCard() {
        AdditionalCardDialog dialog = AdditionalCardDialog.newInstance(String.valueOf(child.getId
                ()), "SBCard", getLinkedCardValue(chipNoValue, "SBCard"));
        dialog.setTargetFragment(this, 140596);
        dialog.show(getFragmentManager(), AdditionalCardDialog.class.getCanonicalName());
    }

    /**
     * Returns the linked card number shown in the given view, or null when no card is linked.
     */
    private String getLinkedCardValue(TextView name, String cardType) {
        // The SB row shows a "not active" placeholder and the other rows a "not linked" one, so
        // each type is tested against its own placeholder text.
        String notLinkText = getString(R.string.not_link_card);
        String notActiveText = "SBCard".equals(cardType) ? getString(R
                .string.not_active_card) : notLinkText;

        if (notActiveText.equals(name.getText().toString()))
            return null;
        // For SB cards the displayed text may be formatted or a blocked message, so the masked
        // number from loadedChild is returned instead of the text.
        if ("SBCard".equals(cardType) && loadedChild != null)
            return loadedChild.getMaskedPan();
        return name.getText().toString();
    }

    @Override
    public void showChildResult(SyncRecord response, AccountRequest original) {
        if (response != null) {
            applyProfileConfig(original.getStatus());
            if (disableAccountSwitch.isChecked()) {
                MessageDialog.newInstance("", getString(R.string.disable_account_success))
                        .show(getFragmentManager(),
                                MessageDialog.class.getSimpleName());
            } else if (!disableAccountSwitch.isChecked()) {
                MessageDialog.newInstance("", getString(R.string
                        .active_account_success)).show(getFragmentManager(),
                        MessageDialog.class.getSimpleName());
            }
            trackAccountStatus();
        } else {
            if (disableAccountSwitch.isChecked()) {
                disableAccountSwitch.setChecked(false);
            } else if (!disableAccountSwitch.isChecked()) {
                disableAccountSwitch.setChecked(true);
            }
        }
    }

    @Override
    public void showError(LocalizedApiError error) {
        // A failed account-status request flips the disable switch back to the state it had before
        // the click.
        if (disableAccountSwitch.isChecked()) {
            disableAccountSwitch.setChecked(false);
        } else if (!disableAccountSwitch.isChecked()) {
            disableAccountSwitch.setChecked(true);
        }
        showChildData(getString(R.string.error), error);
    }

    @Override
    public void onTextFormatted(String result) {
    }

    private void updatePushNotification() {
        // The switch has already flipped, so its new state is the requested one. Without a network
        // it is flipped back at once.
        NotificationToggleRequest request = new NotificationToggleRequest();
        request.setEnabled(pushNotificationSwitch.isChecked());
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            if (presenter != null) {
                presenter.toggleChildNotification(child.getId(), request);
            }
        } else {
            pushNotificationSwitch.setChecked(!pushNotificationSwitch.isChecked());
            MessageDialog.newInstance(R.string.error, R.string.connection_error)
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    private void updateAccountStatus() {
        AccountRequest accountRequest = new AccountRequest();
        // Checked means disabled: status 0 turns purchases off and 1 turns them on, matching how
        // populateForm reads allowPurchase.
        if (disableAccountSwitch.isChecked()) {
            accountRequest.setStatus(0);
        } else {
            accountRequest.setStatus(1);
        }
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            if (presenter != null) {
                presenter.addChild(child.getId(), accountRequest);
            }
        } else {
            // Without a network no request is sent and the switch is flipped back to its state
            // before the click.
            if (disableAccountSwitch.isChecked()) {
                disableAccountSwitch.setChecked(false);
            } else if (!disableAccountSwitch.isChecked()) {
                disableAccountSwitch.setChecked(true);
            }
            MessageDialog.newInstance(R.string.error, R.string.connection_error)
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    /**
     * Keeps the argument child's config in line with the server after a status change, so later
     * reads see the new allowPurchase value.
     */
    private void applyProfileConfig(int value) {
        if (child != null && child.getConfig() != null) {
            child.getConfig().setAllowPurchase(value);
        }
    }

    @Override
    public void showChildResponse(SyncRecord response) {
        if (response != null) {
            // In case of auto transfer ON, Show information dialog.
            if (autoTransferSwitch.isChecked()) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MONTH, 1);
                AutoTransferDialog.newInstance("",
                        getString(R.string.active_auto_transfer, calendar.getDisplayName
                                (Calendar.MONTH, Calendar
                                        .LONG, Locale.ENGLISH)))
                        .show(getFragmentManager(), AutoTransferDialog.class.getSimpleName());
            } else if (!autoTransferSwitch.isChecked()) {
                MessageDialog.newInstance("", getString(R.string
                        .disable_auto_transfer))
                        .show(getFragmentManager(),
                                MessageDialog.class.getSimpleName());
            }
            trackAutoTransfer();
        } else {
            // A null response flips the auto-transfer switch back to its earlier state.
            if (autoTransferSwitch.isChecked()) {
                autoTransferSwitch.setChecked(false);
            } else if (!autoTransferSwitch.isChecked()) {
                autoTransferSwitch.setChecked(true);
            }
        }
    }

    @Override
    public void showAddError(LocalizedApiError error) {
        // A failed auto-transfer request flips the switch back before the error is shown.
        if (autoTransferSwitch.isChecked()) {
            autoTransferSwitch.setChecked(false);
        } else if (!autoTransferSwitch.isChecked()) {
            autoTransferSwitch.setChecked(true);
        }
        showChildData(getString(R.string.error), error);
    }

    @Override
    public void onRemoved() {
        MessageDialog dialog = MessageDialog.newInstance(R.string.delete_child_s_profile,
                R.string
                .delete_child_profile_success);
        dialog.setListener(new MessageDialog.DialogActionListener() {
            @Override
            public void onPositive(DialogFragment fragment) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void onNegative(DialogFragment fragment) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void onNeutral(DialogFragment fragment) {
                // Pops this screen, clears the home screen's selected child when the parent is a
                // HomeFragment, then pops a second entry so the user leaves the deleted child's
                // screens.
                getFragmentManager().popBackStack();
                Fragment parent = getParentFragment();
                if (parent instanceof HomeFragment){
                    ((HomeFragment)parent).clearSelectedChild();
                }
                getFragmentManager().popBackStack();
            }
        });
        dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    @Override
    public void showRemoveError(LocalizedApiError error) {
        showChildData(getString(R.string.error), error);
    }

    @Override
    public void showRegisterResult(SuccessResponse response) {
        // Only a non-success result needs handling: the push-notification switch flips back to its
        // earlier state.
        if (response != null && response.isSuccess()) {
        } else {
            pushNotificationSwitch.setChecked(!pushNotificationSwitch.isChecked());
        }
    }

    @Override
    public void showLoadError(LocalizedApiError error) {
        // A failed notification request flips the push switch back before showing the error.
        pushNotificationSwitch.setChecked(!pushNotificationSwitch.isChecked());
        showChildData(getString(R.string.error), error);
    }

    private void updateAutoTransfer() {
        AccountRequest accountRequest = new AccountRequest();
        // Checked means auto transfer on (status 1), the opposite mapping from the account switch.
        if (autoTransferSwitch.isChecked()) {
            accountRequest.setStatus(1);
        } else {
            accountRequest.setStatus(0);
        }
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            if (presenter != null) {
                presenter.editChild(child.getId(), accountRequest);
            }
        } else {
            if (autoTransferSwitch.isChecked()) {
                autoTransferSwitch.setChecked(false);
            } else if (!autoTransferSwitch.isChecked()) {
                autoTransferSwitch.setChecked(true);
            }
            MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager
                    (), MessageDialog.class.getSimpleName());
        }
    }

    private boolean validateNickname() {
        // The presenter returns an error message or null. Without name limits, or after the
        // presenter is gone, any nickname passes.
        if (limits != null && limits.getChildNameConfig() != null && presenter != null) {
            String nicknameError = presenter.validateNickname(nicknameInput.getText().toString(), limits
                    .getChildNameConfig());
            if (nicknameError != null) {
                MessageDialog.newInstance(getString(R.string.error), nicknameError).show
                        (getFragmentManager(), MessageDialog.class.getSimpleName());
                return false;
            }
        }
        return true;
    }

    private boolean validateDateOfBirth() {
        if (limits != null && limits.getHealthProfileConfig() != null && limits.getHealthProfileConfig()
                .getAgeConfig() != null && presenter != null) {
            String dobError = presenter.validateDateOfBirth(dateOfBirthInput.getText().toString(), limits
                    .getHealthProfileConfig().getAgeConfig());
            if (dobError != null) {
                MessageDialog.newInstance(getString(R.string.error), dobError).show
                        (getFragmentManager(), MessageDialog.class.getSimpleName());
                return false;
            }
        }
        return true;
    }

    private boolean validateHeight() {
        if (limits != null && limits.getHealthProfileConfig() != null && limits.getHealthProfileConfig()
                .getHeightConfig() != null) {
            // Without a loaded child the check assumes a wearable. The presenter may apply
            // different rules depending on whether one is linked.
            boolean hasWearable = loadedChild != null ? loadedChild.hasWearable() : true;
            String heightError = presenter.validateHeight(heightInput.getText().toString(), hasWearable, limits
                    .getHealthProfileConfig().getHeightConfig());
            if (heightError != null) {
                MessageDialog.newInstance(getString(R.string.error), heightError).show
                        (getFragmentManager(), MessageDialog.class.getSimpleName());
                return false;
            }
        }
        return true;
    }

    private boolean validateWeight() {
        if (limits != null && limits.getHealthProfileConfig() != null && limits.getHealthProfileConfig()
                .getWeightConfig() != null) {
            // Same wearable assumption as the height check.
            boolean hasWearable = loadedChild != null ? loadedChild.hasWearable() : true;
            String weightError = presenter.validateWeight(weightInput.getText().toString(), hasWearable, limits
                    .getHealthProfileConfig().getWeightConfig());
            if (weightError != null) {
                MessageDialog.newInstance(getString(R.string.error), weightError).show
                        (getFragmentManager(), MessageDialog.class.getSimpleName());
                return false;
            }
        }
        return true;
    }

    /**
     * Validates the selected school spinner
     */
    private boolean validateSchool() {
        // schoolIndex 0 means the prompt is still selected.
        if (schoolIndex == 0) {
            MessageDialog.newInstance(getString(R.string.error),
                    getResources().getString(R.string.error_select_school)).show
                    (getFragmentManager(), MessageDialog.class.getSimpleName());
            return false;
        }
        return true;
    }

    /**
     * Validates the selected schoolLevel spinner
     */
    private boolean validateSchoolLevel() {
        // Position 0 of the level spinner is the prompt.
        if (schoolLevelSpinner.getSelectedItemPosition() == 0) {
            MessageDialog.newInstance(getString(R.string.error),
                    getResources().getString(R.string.error_select_school_level)).show
                    (getFragmentManager(), MessageDialog.class.getSimpleName());
            return false;
        }
        return true;
    }

    private boolean validateForm() {
        // Checks run in screen order and stop at the first failure, so only one error dialog
        // shows. Text fields also get focus; the school fields do not.
        if (!validateNickname()) {
            nicknameInput.requestFocus();
            return false;
        }
        if (!validateDateOfBirth()) {
            dateOfBirthInput.requestFocus();
            return false;
        }
        if (!validateHeight()) {
            heightInput.requestFocus();
            return false;
        }
        if (!validateWeight()) {
            weightInput.requestFocus();
            return false;
        }
        if (!validateSchool()) {
            return false;
        }
        if (!validateSchoolLevel()) {
            return false;
        }
        return true;
    }

    @Override
    public void showNoChildSelected() {
        // Tells listeners the profile of this child id has changed, using the id of the argument
        // child.
        Intent intent = new Intent();
        intent.setAction("com.nets.smartbuddy.actions.ACTION_CHILD_PROFILE_UPDATES");
        intent.putExtra("com.nets.smartbuddy.extras.EXTRA_CHILD_ID", child.getId());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public void showChildDetail(Child updatedChild) {
        // Called after a save: shows a success dialog whose button leads to the sync decision.
        // From the watch dashboard with height or weight left empty, the dialog is skipped and
        // sync opens directly.
        this.loadedChild = updatedChild;
        if (loadedChild != null) {
            trackProfileUpdated();
            if (isFromWatchDashboard && (heightInput.getText().toString().isEmpty() ||
                    weightInput.getText().toString().isEmpty())) {
                navigateToWatchSync(true);
            } else {
                updateSuccessDialog = MessageDialog.newInstance(getString(R.string.message_update_success_title),
                        getString(R.string.message_update_success));
                updateSuccessDialog.setListener(syncDialogListener);
                updateSuccessDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
        }
    }

    private boolean isSyncNeeded() {
        // Always force sync for non wearable users
        needsSync = false;
        // The sync flag is reset first, then true is returned with no child, no wearable, or any
        // edited nickname, height or weight. For example, a watch owner who only changes school
        // gets false.
        if (loadedChild == null || !loadedChild.hasWearable() || hasProfileChanged(loadedChild)) {
            return true;
        }
        return false;
    }

    private boolean hasProfileChanged(Child originalChild) {
        if (originalChild != null) {
            // Names are compared after trimming, so added spaces alone do not count as a change.
            if (originalChild.getName() != null && !nicknameInput.getText().toString().trim()
                    .equals
                            (originalChild.getName().trim())) {
                return true;
            }
            String weight = weightInput.getText().toString().trim();
            String height = heightInput.getText().toString().trim();
            if (originalChild.getHealthProfile() != null) {
                ChildHealthProfile originalProfile = originalChild.getHealthProfile();
                // From the watch dashboard any stored height or weight counts as a change.
                // Elsewhere the height text is compared with the stored value and the weight with
                // its whole-number part.
                if (!isFromWatchDashboard) {
                    if ((originalProfile.getHeight() != null && !height.equals(String.valueOf
                            (originalProfile.getHeight()))) ||
                            originalProfile.getWeight() != null && !weight.equals
                                    (String.valueOf(originalProfile.getWeight().intValue()))) {
                        return true;
                    }
                } else if (originalProfile.getHeight() != null || originalProfile.getWeight() != null) {
                    return true;
                }
            } else if (weight.length() > 0 || height.length() > 0) {
                return true;
            }
        }
        return false;
    }

    public ChildProfile buildUpdateRequest() {
        ChildProfile request = new ChildProfile();
        String nickname = nicknameInput.getText().toString();
        String avatarData = null;
        // Only an avatar that finished cropping is encoded, from the bitmap in the image view into
        // a data URI. "delete" sends the action with no image data.
        if ("update".equals(avatarAction)) {
            Bitmap bitmap = ((BitmapDrawable) avatarImage.getDrawable()).getBitmap();
            avatarData = ImagePickHelper.bitmapToDataUri(bitmap);
        }

        request.setChildName(nickname);
        request.setAvatar(avatarData);
        request.setAvatarAction(avatarAction);

        // Converts the displayed date back to the "yyyy/MM/dd" form used when the form was filled.
        String dob = CommonUtils.reformatDate(dateFormat, "yyyy/MM/dd", dateOfBirthInput.getText().toString());
        request.setDateOfBrith(dob);
        ChildHealthProfile healthProfile;

        // Empty fields are replaced by the placeholders, which populateForm shows as empty again.
        // For example, weight "25" with no height sends the minimum height and 25.0. Height goes
        // through Integer.parseInt, so only whole numbers are accepted, while weight may have a
        // fraction.
        if (!weightInput.getText().toString().isEmpty() && !heightInput.getText().toString().isEmpty()) {
            healthProfile = new ChildHealthProfile(Integer.parseInt(heightInput.getText().toString()), Float
                    .parseFloat(weightInput.getText().toString()));
        } else if (!weightInput.getText().toString().isEmpty()) {
            int height = getDefaultHeight();
            // Weight is parsed as a float, as when a height is given too, so non-integer text
            // here still goes through.
            healthProfile = new ChildHealthProfile(height, Float.parseFloat(weightInput.getText()
                    .toString()));
        } else if (!heightInput.getText().toString().isEmpty()) {
            int weight = getDefaultWeight();
            healthProfile = new ChildHealthProfile(Integer.parseInt(heightInput.getText().toString()), weight);
        } else {
            int height = getDefaultHeight();
            int weight = getDefaultWeight();

            healthProfile = new ChildHealthProfile(height, weight);
        }
        request.setHealthProfile(healthProfile);
        // Relies on validateSchool having ensured schoolIndex is at least 1, and on the level
        // spinner having a selected item.
        request.setSchoolId(String.valueOf(schools.get(schoolIndex - 1).getId()));
        request.setSchoolLevel(schoolLevelSpinner.getSelectedItem().toString());
        return request;
    }

    public void submitProfileUpdate() {
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            if (presenter != null) {
                // The sync need is measured before the request, while loadedChild still holds the
                // values from before the save.
                this.needsSync = isSyncNeeded();
                presenter.registerChild(child.getId(), buildUpdateRequest());
            }
        } else {
            MessageDialog.newInstance(getString(R.string.error), getString(R.string.connection_error))
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    private MessageDialog.DialogActionListener cancelEditListener = new MessageDialog.DialogActionListener() {
        @Override
        public void onPositive(DialogFragment fragment) {
            // Confirming discards the edits and leaves the screen by the same rules as
            // handleBackPress; declining only records analytics and stays.
            if (SystemClock.elapsedRealtime() - lastClickTime < 200)
                return;
            lastClickTime = SystemClock.elapsedRealtime();
            if (getFragmentManager() == null)
                return;
            AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnEditChildProfile_Save_Yes, null, getActivity());
            if (!isHealthFlow) {
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                getFragmentManager().popBackStack();
            }
            if (isNewChild) {
                Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_OPEN_ALLOWANCE");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        }

        @Override
        public void onNegative(DialogFragment fragment) {
            if (SystemClock.elapsedRealtime() - lastClickTime < 200)
                return;
            lastClickTime = SystemClock.elapsedRealtime();
            if (getFragmentManager() == null)
                return;
            AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnEditChildProfile_Save_No, null, getActivity());
        }

        @Override
        public void onNeutral(DialogFragment fragment) {

        }
    };

    private MessageDialog.DialogActionListener syncDialogListener = new MessageDialog.DialogActionListener() {
        @Override
        public void onPositive(DialogFragment fragment) {

        }

        @Override
        public void onNegative(DialogFragment fragment) {
        }

        @Override
        public void onNeutral(DialogFragment fragment) {
            // Decides where to go after the success dialog. With a wearable: sync when needsSync
            // is set, either directly from the watch dashboard or after asking, and otherwise one
            // step back. Without a wearable: sync from the dashboard, otherwise the watch setup
            // dialog.
            if (SystemClock.elapsedRealtime() - lastClickTime < 200)
                return;
            lastClickTime = SystemClock.elapsedRealtime();
            if (getFragmentManager() == null)
                return;
            if (loadedChild != null) {
                if (loadedChild.hasWearable()) {
                    if (needsSync) {
                        if (isFromWatchDashboard) {
                            navigateToWatchSync(true);
                        } else {
                            showSyncWatchDialog();
                        }
                        return;
                    }
                    getFragmentManager().popBackStack();
                } else {
                    if (isFromWatchDashboard) {
                        navigateToWatchSync(true);
                    }else
                        showHealthCheckDialog();
                }
            }
        }
    };

    /**
     * Refuses deletion while a card is linked, naming the first type found among SB, concession
     * and EZ-Link, with an unknown error when none matches. Otherwise it asks for confirmation
     * before removing.
     */
    private void confirmDeleteProfile() {
        // Deletion is blocked while a card is still linked to the child
        if ((child.getActiveMaskedPan(getActivity()) != null &&
                (child.getActiveMaskedPan(getActivity()) == null || !child.isSbCardLocked())) ||
                child.hasActiveAdditionalCard()) {
            String cardType = child.getCardTypeLabels(true);
            MessageDialog.newInstance(R.string.delete_child_s_profile,
                    cardType.contains("SBCard") ?
                            R.string.cannot_delete_child_profile_sb :
                            cardType.contains("CONCESSION") ?
                                    R.string.cannot_delete_child_profile_ss :
                                    cardType.contains("EZLINK") ?
                                            R.string.cannot_delete_child_profile_ez :
                                            R.string.unknown_error)
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            return;
        }

        // Ask for confirmation before deleting
        ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance(getString(R.string
                .delete_child_s_profile), getString(R.string.delete_child_profile_msg));
        confirmDialog.setListener(new MessageDialog.DialogActionListener() {
            @Override
            public void onPositive(DialogFragment fragment) {
                // The removal result comes back through onRemoved or showRemoveError.
                // dismissAllowingStateLoss lets the dialog close even after state has been saved.
                ChildProfileFragment.this.presenter.removeChild(child.getId());
                fragment.dismissAllowingStateLoss();
            }

            @Override
            public void onNegative(DialogFragment fragment) {
                fragment.dismiss();
            }

            @Override
            public void onNeutral(DialogFragment fragment) {
                throw new UnsupportedOperationException();
            }
        }, true);
        confirmDialog.show(getFragmentManager(), ConfirmDialogFragment.class.getSimpleName());
    }

    private void populateForm(Child response) {
        if (response != null) {
            // Glide loads the avatar URL with the default picture as placeholder; without a URL
            // the default picture is set directly.
            if (!TextUtils.isEmpty(response.getAvatar())) {
                String url = response.getAvatar();
                Glide.with(getActivity())
                        .load(url)
                        .apply(com.bumptech.glide.request.RequestOptions.placeholderOf(R.drawable.ic_default_profile))
                        .into(avatarImage);
            } else {
                avatarImage.setImageResource(R.drawable.ic_default_profile);
            }
            nicknameInput.setText(response.getName());
            // Places the cursor after the text so editing continues at the end.
            nicknameInput.setSelection(nicknameInput.getText().toString().length());

            ChildProfileConfig config = response.getConfig();
            if (config != null) {
                // allowPurchase 1 leaves the disable switch unchecked; any other value checks it.
                // Auto transfer is on only at 1, and a missing config clears both switches.
                if (response.getConfig().getAllowPurchase() == 1) {
                    disableAccountSwitch.setChecked(false);
                } else {
                    disableAccountSwitch.setChecked(true);
                }

                if (response.getConfig().getAutoTransfer() == 1) {
                    autoTransferSwitch.setChecked(true);

                } else {
                    autoTransferSwitch.setChecked(false);
                }
            } else {
                disableAccountSwitch.setChecked(false);
                autoTransferSwitch.setChecked(false);
            }

            if (response.getSchool() != null) {
                // Finds the child's school by id. schoolIndex is one past the list index because
                // of the prompt. If the id is not in the list, or the list is still empty, the
                // previous selection stays.
                for (int i = 0; i < schools.size(); i++) {
                    if (schools.get(i) != null && schools.get(i).getId() == response.getSchool().getId()) {
                        schoolIndex = i + 1;
                        schoolButton.setText(schools.get(i).getSchoolName());
                        updateSchoolLevels(schoolIndex);
                        break;
                    }
                }
            }
            String dob = "";
            if (!TextUtils.isEmpty(response.getDateOfBirth()))
                dob = CommonUtils.reformatDate("yyyy/MM/dd", dateFormat, response.getDateOfBirth());
            dateOfBirthInput.setText(dob);

            String height = "";
            if (response.getHealthProfile() != null && response.getHealthProfile().getHeight() != null) {
                // A stored height equal to the placeholder shows as empty, so placeholder values
                // sent by buildUpdateRequest never reappear as real input.
                height = String.valueOf(response.getHealthProfile().getHeight());
                if (height.trim().equals(String.valueOf(getDefaultHeight())))
                    height = "";
            }
            heightInput.setText(height);
            heightInput.setSelection(heightInput.getText().toString().length());

            String weight = "";
            if (response.getHealthProfile() != null && response.getHealthProfile().getWeight() != null) {
                // Weight shows only its whole-number part, so 25.7 is shown as "25".
                weight = String.valueOf(response.getHealthProfile().getWeight().intValue());
                if (weight.trim().equals(String.valueOf(getDefaultWeight())))
                    weight = "";
            }
            weightInput.setText(weight);
            weightInput.setSelection(weightInput.getText().toString().length());

            String chipNo = response.getMaskedPan();
            if (chipNo != null && !chipNo.isEmpty()) {
                // SB card status 2 shows a blocked message with every "x" removed from the masked
                // number, for example "xxxxxxxx1234" becomes "1234", in red. The account and
                // auto-transfer switches are disabled and the SB update button appears.
                if (2 == response.getSbCardStatus()) {
                    chipNoValue.setText(getString(R.string.sb_card_blocked, chipNo.replaceAll("x",
                            "").trim()));
                    chipNoValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_color_2));
                    setEditableState(false);
                } else {
                    chipNoValue.setText(AppUtils.getInstance().formatCardNumber(chipNo));
                    chipNoValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.mid_blue_color));
                    setEditableState(true);
                }
            } else {
                // Without a masked number the SB row shows the not-active placeholder that
                // getLinkedCardValue tests for, and the switches are disabled.
                chipNoValue.setText(getString(R.string.not_active_card));
                chipNoValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.mid_blue_color));
                setEditableState(false);
            }

            // A named wearable is shown with the setup label on the button; otherwise the no-watch
            // text and the update label.
            if (response.getWearable() != null && response.getWearable().getWearableName() != null && !response
                    .getWearable().getWearableName().isEmpty()) {
                watchValue.setText(response.getWearable().getWearableName());
                watchUpdateButton.setText(getString(R.string.setup));
            } else {
                watchValue.setText(getString(R.string.no_watch));
                watchUpdateButton.setText(getString(R.string.update));
            }
            showChildAccessUsername(response.getUserName());

            bindCardInfo(response);

            // Push notifications are on only when allowTransNotification is 1; without a config
            // the switch keeps its state.
            if (response.getConfig() != null) {
                pushNotificationSwitch.setChecked(response.getConfig().getAllowTransNotification() == 1);
            }
        }
    }

    private void showChildAccessUsername(String username) {
        // A known username changes the button to reset; otherwise it offers to create an account.
        TextView accessValue = rootView.findViewById(R.id.txt_child_access_username);
        if (username != null && !username.isEmpty()) {
            accessValue.setText(username);
            childAccessButton.setText(getString(R.string.reset));
        } else {
            accessValue.setText(getString(R.string.no_child_access_account));
            childAccessButton.setText(getString(R.string.create));
        }
    }

    /**
     * Switches are usable only when the SB card is active; the SB update button shows only when it
     * is not.
     */
    private void setEditableState(boolean isActive) {
        disableAccountSwitch.setEnabled(isActive);
        autoTransferSwitch.setEnabled(isActive);
        int visibility = isActive ? View.GONE : View.VISIBLE;
        sbUpdateButton.setVisibility(visibility);
    }

    /**
     * Populates additional card info
     */
    private void bindCardInfo(Child response) {
        // Both rows start as not linked so cards removed since the last load disappear; if a type
        // occurs twice, the last card wins.
        bindConcessionCard((String) null);
        bindEzlinkCard((String) null);

        if (response.getAdditionalCards() != null && response.getAdditionalCards().size() > 0) {
            for (ChildCardInfo card : response.getAdditionalCards()) {
                if ("CONCESSION".equals(card.getCardType())) {
                    bindConcessionCard(card.getDisplayNumber());
                } else if ("EZLINK".equals(card.getCardType())) {
                    bindEzlinkCard(card.getDisplayNumber());
                }
            }
        }
    }

    private void bindConcessionCard(String number) {
        if (number != null && !number.isEmpty()) {
            ccCardValue.setText(AppUtils.getInstance().formatCardNumber(number));
            ccCardButton.setText(getString(R.string.update));
        } else {
            ccCardValue.setText(getString(R.string.not_link_card));
            ccCardButton.setText(getString(R.string.link));
        }
    }

    private void bindEzlinkCard(String number) {
        if (number != null && !number.isEmpty()) {
            ezlinkCardValue.setText(AppUtils.getInstance().formatCardNumber(number));
            ezlinkCardButton.setText(getString(R.string.update));
        } else {
            ezlinkCardValue.setText(getString(R.string.not_link_card));
            ezlinkCardButton.setText(getString(R.string.link));
        }
    }

    @Override
    public void showResponse(SchoolsResponse response) {
        if (response != null && response.getSchools() != null) {
            this.responseSchools = response.getSchools();
            // Both lists are rebuilt in place with the prompt first, keeping schoolNames one
            // position ahead of schools. schoolIndex is not changed here.
            this.schools.clear();
            this.schools.addAll(responseSchools);
            schoolNames.clear();
            schoolNames.add(getString(R.string.school_prompt));
            for (int i = 0; i < schools.size(); i++)
                schoolNames.add(schools.get(i).getSchoolName());

            if (schoolPicker != null) {
                // The picker gets the same list the index arithmetic relies on, prompt included.
                schoolPicker.setSchools(schoolNames);
            }
        }
    }

    @Override
    public void showChild(Child child) {
        // Stores and displays a child from the presenter or the update broadcast; a null child
        // leaves the form as it was.
        this.loadedChild = child;
        if (loadedChild != null) {
            populateForm(loadedChild);
        }
    }

    @Override
    public void showEditError(LocalizedApiError error) {
        showChildData(getString(R.string.error), error);
    }

    /**
     * Loads the schools first if they are not known yet, otherwise only the child details.
     */
    public void reload() {
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            // Once schools are known only the child is fetched again; otherwise the other
            // presenter call is used. responseSchools is set only by showResponse.
            if (responseSchools != null && presenter != null) {
                presenter.loadChildDetail(child.getId());
            } else if (presenter != null) {
                presenter.loadChild(child.getId());
            }
        } else {
            MessageDialog.newInstance(getString(R.string.error), getString(R.string
                    .connection_error)).show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    @Override
    public Context getContext() {
        // Returns the hosting activity as the view's context for the presenter.
        return getActivity();
    }

    public boolean isWatchSyncShown() {
        return watchSyncShown;
    }

    @Override
    public void onDestroyView() {
        // Closes the progress dialog and keyboard and tears down the presenter before the view
        // goes away, so late presenter results have nothing to call.
        showProgress(false);
        CommonUtils.hideKeyboard(rootView);
        presenter.onDestroy();
        presenter = null;
        hideLoading();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        super.onDestroyView();
        // When the screen closes without having opened watch sync, the target fragment receives
        // 1405 with RESULT_OK.
        if (!watchSyncShown && getTargetFragment() != null) {
            getTargetFragment().onActivityResult(1405, Activity.RESULT_OK, null);
        }
    }

    public void showProgress(boolean show) {
        if (show) {
            // A new progress dialog is created only when none is showing, so repeated calls do not
            // stack dialogs.
            if (null == progressDialog || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } else {
            if (null != progressDialog) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    public void showAvatarPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_image, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null)
            dialog.getWindow().setGravity(Gravity.CENTER);

        // Clearing the picture takes effect only on save: it marks the avatar for deletion and
        // shows the default image.
        view.findViewById(R.id.btn_clear_current_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                avatarAction = "delete";
                avatarImage.setImageResource(R.drawable.ic_default_profile);
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Without permission on API 23 or later, access is requested with code 101 and the
                // pick stops; onRequestPermissionsResult hands the answer to ImagePickHelper.
                // Below API 23 nothing is requested.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        !=
                        PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                101);
                    }
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // Gallery picks return with request code 1.
                ChildProfileFragment.this.startActivityForResult(intent, 1);
            }
        });
        view.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Camera permission uses request code 100 in the same way.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA},
                                100);
                    }
                    return;
                }
                // The capture is written to this URI, which is kept in the field because
                // onActivityResult passes it to ImagePickHelper. When no URI can be created the
                // camera is not opened.
                cameraImageUri = ImagePickHelper.createOutputUri(getActivity());
                if (cameraImageUri != null) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                    ChildProfileFragment.this.startActivityForResult(intent, 0);
                }
            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1405 marks a return from a screen opened via the hub; RESULT_OK records another
        // profile-edit page, and the result is not passed on.
        if (requestCode == 1405) {
            if (resultCode == Activity.RESULT_OK) {
                trackProfileEdit();
            }
            return;
        }
        // Only a finished crop changes the avatar; a pick only starts the crop
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP)
            avatarAction = "update";
        // Every other result, including camera (0), gallery (1) and crop, goes to ImagePickHelper
        // with the image view and camera URI.
        ImagePickHelper.onActivityResult(resultCode, requestCode, data, ChildProfileFragment.this, avatarImage, cameraImageUri);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is used; ImagePickHelper may return a new camera URI, which
        // replaces the stored one.
        if (grantResults.length > 0) {
            cameraImageUri = ImagePickHelper.onPermissionResult(requestCode, grantResults[0], ChildProfileFragment.this);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
        // Acts only for an adapter view with the school id and a position from 0 up to the number
        // of schools, so it stays inside schoolNames.
        if (i >= 0 && i < schools.size() + 1 && parent.getId() == R.id.spn_select_school) {
            updateSchoolLevels(i);
        }
    }

    /**
     * Updates School Level spinner according to the selected school
     *
     * @param schoolIndex currently selected school
     */
    private void updateSchoolLevels(int schoolIndex) {
        if (schools != null) {
            // Rebuilds the levels for a position in schoolNames, prompt first, and resets the
            // spinner to the prompt. Position 0 leaves only the prompt.
            schoolLevels.clear();
            schoolLevels.add(getString(R.string.school_level_prompt));
            if (schoolIndex > 0 && schools.get(schoolIndex - 1).getLevels() != null) {
                schoolLevels.addAll(schools.get(schoolIndex - 1).getLevels());
            }
            schoolLevelAdapter.notifyDataSetChanged();
            schoolLevelSpinner.setSelection(0);
            String selectedSchool = schoolButton.getText().toString().trim();
            // When the button shows the child's stored school, its stored level is selected again
            // if it is in the list; otherwise the prompt stays.
            if (loadedChild != null && loadedChild.getSchool() != null && loadedChild.getSchool().getSchoolName().equals(selectedSchool)) {
                for (int i = 0; i < schoolLevels.size(); i++) {
                    if (schoolLevels.get(i).equals(loadedChild.getSchool().getLevel())) {
                        schoolLevelSpinner.setSelection(i);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The receiver is registered for exactly these two actions in onViewCreated.
            switch (action) {
                case "com.nets.smartbuddy.args.ARG_ACCOUNT_SUCCESS":
                    // A new child-access username is written into loadedChild, which also keeps
                    // handleBackPress from seeing a change.
                    if (intent.getStringExtra("com.nets.smartbuddy.args.ARG_USER_NAME") != null && loadedChild != null) {
                        String userName = intent.getStringExtra("com.nets.smartbuddy.args.ARG_USER_NAME");
                        loadedChild.setUserName(userName);
                        showChildAccessUsername(userName);
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_UPDATE_CHILD_PROFILE":
                    Child child = intent.getParcelableExtra("com.nets.smartbuddy.extras.EXTRA_CHILD");
                    // Profile updates apply only to the child currently loaded here, matched by
                    // id.
                    if (child != null && ChildProfileFragment.this.loadedChild != null && child.getId() == ChildProfileFragment.this.loadedChild.getId())
                        showChild(child);
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Today's date set to midnight is never after the current time, so it is accepted. A later
        // day is replaced by now, so picking tomorrow shows today's date.
        Calendar calendar = Calendar.getInstance();
        Calendar c = (Calendar) calendar.clone();
        c.set(year, month, dayOfMonth, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.after(calendar)) {
            dateOfBirthInput.setText(new SimpleDateFormat(dateFormat, Locale.ENGLISH).format
                    (calendar.getTime()));
        } else {
            dateOfBirthInput.setText(new SimpleDateFormat(dateFormat, Locale.ENGLISH).format
                    (c.getTime()));
        }
    }

    /**
     * Records the profile-updated page after a save.
     */
    private void trackProfileUpdated() {
        AnalyticsTracker.getInstance().trackPage(PageName.child_profile_updated, null, getActivity());
    }

    /**
     * Records whether auto transfer ended up on or off after a successful change.
     */
    private void trackAutoTransfer() {
        if (autoTransferSwitch.isChecked()) {
            AnalyticsTracker.getInstance().trackPage(PageName.child_profile_auto_transfer_on, null, getActivity());
        } else {
            AnalyticsTracker.getInstance().trackPage(PageName.child_profile_auto_transfer_off, null, getActivity());
        }
    }

    private void trackAccountStatus() {
        // An unchecked disable switch means the account was enabled.
        if (!disableAccountSwitch.isChecked()) {
            AnalyticsTracker.getInstance().trackPage(PageName.child_profile_account_enable, null, getActivity());
        } else {
            AnalyticsTracker.getInstance().trackPage(PageName.child_profile_account_disable, null, getActivity());
        }
    }

    /**
     * Public so it can be called again on a return from another screen, as in onActivityResult.
     */
    public void trackProfileEdit() {
        AnalyticsTracker.getInstance().trackPage(PageName.child_profile_edit, null, getActivity());
    }

    /**
     * Shade behind the bottom sheet. Its visibility tells onResume whether the sheet was left
     * open, and clicking it closes the sheet.
     */
    private View dimView;
    /**
     * Set when watch sync is opened from this screen, so onDestroyView skips sending the 1405
     * result to the target fragment.
     */
    private boolean watchSyncShown = false;
    private BottomSheetBehavior<CoordinatorLayout> bottomSheet;
    /**
     * Hiding the dim view only when the sheet reaches STATE_HIDDEN lets the reverse fade in
     * toggleBottomSheet finish first.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            switch (newState) {
                case BottomSheetBehavior.STATE_EXPANDED:
                    break;

                case BottomSheetBehavior.STATE_HIDDEN:
                    dimView.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };

    /**
     * Applies a school chosen in the picker: closes the search, shows the name, finds its position
     * and rebuilds the level list with the prompt selected.
     */
    private IndexedCallback<String> schoolSelectListener = new IndexedCallback<String>() {
        @Override
        public void onItemChanged(int value, String result) {
            if (schoolPicker != null) {
                schoolPicker.setSearchVisible(false, null);
            }
            schoolButton.setText(result);
            // The position comes from the name, not the callback's index. With duplicate names
            // lastIndexOf picks the later school; a name not in the list gives -1.
            schoolIndex = schoolNames.lastIndexOf(result);
            schoolLevels.clear();
            if (schoolIndex == 0) {
                schoolLevels.add(getResources().getString(R.string.school_level_prompt));
            } else {
                schoolLevels.add(getResources().getString(R.string.school_level_prompt));
                if (schools.get(schoolIndex - 1).getLevels() != null) {
                    schoolLevels.addAll(schools.get(schoolIndex - 1).getLevels());
                }
            }
            schoolLevelAdapter.notifyDataSetChanged();
            schoolLevelSpinner.setSelection(0);
        }
    };

    /**
     * The Done key on the nickname field drops focus and closes the keyboard, consuming the
     * action.
     */
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                nicknameInput.clearFocus();
                CommonUtils.hideKeyboard(nicknameInput);
                return true; // consume.
            }
            return false;
        }
    };
    /**
     * Set by submitProfileUpdate before the save request and read by syncDialogListener after the
     * success dialog.
     */
    private boolean needsSync = false;
}
