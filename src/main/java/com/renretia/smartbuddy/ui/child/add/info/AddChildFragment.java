/*
 * Collects a new child's details (nickname, birth date, school and level, card type and number,
 * watch option, height and weight) and submits them through a ChildInfoPresenter created in
 * onCreateView, which also loads the school list and reports back through the
 * ChildInfoContract.View methods. Spinner and picker lists keep a prompt string at index 0, so
 * school positions map to the schools list offset by one, and the last card-type entry acts as the
 * no-card choice. On Next, validateAll runs the checks in a fixed order, then buildCardInfo and
 * buildRequest assemble the payload and the presenter submits it. showResponse then starts OTP for
 * an SBCard, asks the user to confirm linking any other card, or goes straight to additional info
 * when no card was given. The back button and onAction, registered with MainActivity as the
 * back-press listener, both open a cancel dialog that clears the back stack.
 */
package com.renretia.smartbuddy.ui.child.add.info;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.customview.SchoolLevelAdapter;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.callback.ActionCallback;
import com.renretia.smartbuddy.model.ChildCardInfo;
import com.renretia.smartbuddy.model.ChildInformationRequest;
import com.renretia.smartbuddy.model.ChildInformationResponse;
import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.model.child.profile.ChildHealthProfile;
import com.renretia.smartbuddy.model.SchoolsResponse;
import com.renretia.smartbuddy.model.School;
import com.renretia.smartbuddy.model.CardTypeInfo;
import com.renretia.smartbuddy.model.AppConfig;
import com.renretia.smartbuddy.model.user.ActivateRequest;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.addchild.otp2.CardTypes;
import com.renretia.smartbuddy.ui.child.add.base.BaseAddChildFragment;
import com.renretia.smartbuddy.child.add.ChildInfoContract;
import com.renretia.smartbuddy.child.add.ChildInfoPresenter;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.ImagePickHelper;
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

/**
 * Fragment acting as its own listener for dates, clicks, touches, spinner selection, presenter
 * callbacks and back-press actions, so this one instance handles the form's events.
 */
public class AddChildFragment extends BaseAddChildFragment implements DatePickerDialog.OnDateSetListener,
        View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemSelectedListener, ChildInfoContract.View, ActionCallback {

    /**
     * Request codes passed to requestPermissions; ImagePickHelper.onPermissionResult receives them
     * back in onRequestPermissionsResult.
     */
    private final static int CAMERA_PERMISSIONS_REQUEST = 100;
    private final static int GALLERY_PERMISSIONS_REQUEST = 101;
    /**
     * Used as a request code in both directions: onDestroyView sends it to the target fragment
     * when no response came back, and onActivityResult treats it as a return to this screen that
     * re-tracks the page on RESULT_OK.
     */
    public static final int RESULT_CODE_BACK = 1405;
    /**
     * Request codes for the camera and gallery intents; onActivityResult forwards every code other
     * than RESULT_CODE_BACK to ImagePickHelper.
     */
    private final static int REQUEST_TAKE_PHOTO = 0;
    private final static int REQUEST_CHOOSE_PHOTO = 1;
    /**
     * Display pattern for the birth-date text, used with Locale.ENGLISH for both formatting and
     * parsing, e.g. "05 Mar 2015"; buildRequest converts from it to yyyy/MM/dd.
     */
    public static String DATE_FORMAT_PATTERN = "dd MMM yyyy";
    /**
     * Taken from ChildHubFragment in initViews only when its health-profile and age configs exist;
     * while it is null the name, birth-date, chip-number, height and weight checks all pass
     * without calling the presenter.
     */
    private AppConfig profileInfo;
    private View rootView;
    private ChildInfoPresenter validator;
    private CardTypes cardManager;
    private Button schoolButton;
    private CircleImageView avatarView;
    private Spinner schoolLevelSpinner, cardTypeSpinner;
    private com.renretia.smartbuddy.customview.SchoolPicker schoolPicker;
    private EditText nicknameField, chipNumberField, heightField, weightField;
    private RadioGroup watchOptionGroup;

    private SchoolLevelAdapter schoolLevelAdapter, cardTypeAdapter;
    private TextView dateOfBirthView, noteView;
    private MessageDialog cancelDialog;
    private ProgressDialog progressDialog;
    /**
     * Set only when a crop result returns RESULT_OK and reset by the clear-image button;
     * buildRequest encodes and sends the avatar only while it is true.
     */
    private Boolean avatarChanged = false;
    /**
     * Index 0 holds the school prompt, so entry i for i >= 1 names schools.get(i - 1).
     */
    private List<String> schoolNames;
    private List<School> schools;
    /**
     * Both lists start with a prompt string; cardTypes then holds the card names from CardTypes,
     * and its last entry is handled as the no-card option.
     */
    private List<String> schoolLevels, cardTypes;
    /**
     * Time of the last accepted click, from SystemClock.elapsedRealtime, used for the one-second
     * debounce in onClick.
     */
    private long lastClickTime = 0;

    /**
     * Formatting watcher obtained from the presenter, attached to the card-number field only while
     * that field is enabled.
     */
    private TextWatcher chipNumberWatcher;
    /**
     * Chooses the analytics section in trackScreen and is passed on to the OTP step in
     * showResponse.
     */
    private boolean addingFromDashboard=true;
    /**
     * Null until a card type is picked, "None" for the last entry, otherwise the type code set by
     * getCardNumberForType; the SBCard check and validateChipNumber read it.
     */
    private String cardType=null;
    /**
     * Position in schoolNames of the chosen school, 0 meaning the prompt; buildRequest subtracts
     * one to reach the matching schools entry.
     */
    private int schoolIndex=0;
    /**
     * Camera output location, kept so onActivityResult can hand it to ImagePickHelper after the
     * capture returns.
     */
    private Uri imageUri;
    /**
     * Request built on the last accepted Next tap, read again in showResponse for its card type
     * and in submitChild.
     */
    private ChildInformationRequest pendingRequest;
    /**
     * Set when a non-null response arrives; while it is false, onDestroyView reports a back
     * navigation to the target fragment.
     */
    private boolean responseReceived = false;
    /**
     * Stores the source flag in the arguments bundle, which onCreate reads back with a default of
     * true when the key is absent.
     */
    public static AddChildFragment newInstance(boolean addingFromDashboard) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.nets.smartbuddy.actions.ADDING_CHILD_SOURCE",addingFromDashboard);
        AddChildFragment fragment = new AddChildFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments()!=null){
            addingFromDashboard=getArguments().getBoolean("com.nets.smartbuddy.actions.ADDING_CHILD_SOURCE",true);
        }
        // trackScreen must follow the argument read, because it picks the analytics section from
        // addingFromDashboard.
        trackScreen();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_adding_child, container, false);
        // The presenter is created first because initViews needs its text watcher and
        // checkNetworkAndLoad calls it to load the schools.
        validator=new ChildInfoPresenter(this);
        cardManager=new CardTypes(getActivity());
        chipNumberWatcher = validator.getTextWatcher();
        initViews();
        checkNetworkAndLoad();
        // Registering as the back-press listener routes back presses to onAction and the cancel
        // dialog; onDestroyView clears it again.
        if((MainActivity)getActivity()!=null)
            ((MainActivity) getActivity()).setBackPressListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The picker needs the inflated view, so it is only built here, after onCreateView has
        // already asked for the school list; that is why showChildCard and onClick check it for
        // null.
        schoolPicker = new com.renretia.smartbuddy.customview.SchoolPicker(getActivity(),view, schoolSelectListener);
    }

    /*
     *
     * initialising views
     * */
    private void initViews() {
        // Keeps the keyboard hidden when the form first opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        ((TextView)rootView.findViewById(R.id.txt_title)).setText(R.string.add_child);
        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        // Adopts the hub's account status only when the health-profile and age configs are both
        // present, so profileInfo stays null if any piece is missing.
        if(getFragmentManager()!=null&& getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName()) instanceof ChildHubFragment){
            ChildHubFragment childHubFragment = (ChildHubFragment) getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
            if(childHubFragment.getAccountStatus()!=null&&childHubFragment.getAccountStatus().getHealthProfileConfig()!=null&&childHubFragment.getAccountStatus().getHealthProfileConfig().getAgeConfig()!=null)
            profileInfo=childHubFragment.getAccountStatus();
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        rootView.findViewById(R.id.ll_container).setOnClickListener(this);
        avatarView = (CircleImageView) rootView.findViewById(R.id.iv_child_avatar);
        avatarView.setOnClickListener(this);
        dateOfBirthView = (TextView) rootView.findViewById(R.id.edt_date_of_birth);
        noteView = (TextView) rootView.findViewById(R.id.txt_smart_buddy_note);
        nicknameField = (EditText) rootView.findViewById(R.id.edt_nickname);
        chipNumberField = (EditText) rootView.findViewById(R.id.edt_chip_number);
        // The card-number field stays disabled until a real card type is chosen in
        // onCardTypeSelected.
        chipNumberField.setEnabled(false);
        setCardNumberEnabled(false);

        schoolButton = (Button) rootView.findViewById(R.id.spn_select_school);
        schoolLevelSpinner = (Spinner) rootView.findViewById(R.id.spn_school_level);
        cardTypeSpinner = (Spinner) rootView.findViewById(R.id.spn_card_type);
        schoolButton.setOnClickListener(this);

        schoolNames = new ArrayList<>();
        // Prompt entries at index 0 let position 0 mean that nothing has been chosen yet.
        schoolNames.add(getResources().getString(R.string.school_prompt));
        schoolLevels = new ArrayList<>();
        schoolLevels.add(getResources().getString(R.string.school_level_prompt));
        schoolLevelAdapter = new SchoolLevelAdapter(getActivity(), R.layout.item_child_spinner, schoolLevels);
        schoolLevelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        schoolLevelAdapter.setTypefaceAsset(getString(R.string.avenir_medium));
        schoolLevelSpinner.setAdapter(schoolLevelAdapter);

        cardTypes = new ArrayList<>();
        cardTypes.add(getString(R.string.card_type));
        // Card names follow the prompt; onCardTypeSelected treats the last of them as the no-card
        // choice.
        cardTypes.addAll(cardManager.getCardNames());
        cardTypeAdapter = new SchoolLevelAdapter(getActivity(), R.layout.item_child_spinner, cardTypes);
        cardTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cardTypeAdapter.setTypefaceAsset(getString(R.string.avenir_medium));
        cardTypeSpinner.setAdapter(cardTypeAdapter);

        watchOptionGroup= (RadioGroup) rootView.findViewById(R.id.rg_option);
        heightField= (EditText) rootView.findViewById(R.id.edt_height);
        weightField= (EditText) rootView.findViewById(R.id.edt_weight);
        rootView.findViewById(R.id.btn_next).setOnClickListener(this);

        // The touch listeners exist to hide the keyboard when a spinner is touched.
        schoolLevelSpinner.setOnItemSelectedListener(this);
        cardTypeSpinner.setOnItemSelectedListener(this);
        schoolLevelSpinner.setOnTouchListener(this);
        cardTypeSpinner.setOnTouchListener(this);
        dateOfBirthView.setOnClickListener(this);
    }

    /**
     * Toggles the card-number field and its background between white and grey; the watcher is
     * removed before being re-added so a repeated enable never registers it twice, and disabling
     * removes it so clearing the text does not trigger formatting.
     */
    private void setCardNumberEnabled(boolean editable){
            chipNumberField.setEnabled(editable);
            if(editable) {
                GradientDrawable background = (GradientDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.bg_card_no_view);
                background.setColor(ContextCompat.getColor(getActivity(), R.color.white_color_1));
                chipNumberField.setBackground(background);
                chipNumberField.removeTextChangedListener(chipNumberWatcher);
                chipNumberField.addTextChangedListener(chipNumberWatcher);
            }
            else{
                GradientDrawable background = (GradientDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.bg_card_no_view);
                background.setColor(ContextCompat.getColor(getActivity(), R.color.grey_color));
                chipNumberField.setBackground(background);
                chipNumberField.removeTextChangedListener(chipNumberWatcher);
            }
    }

    @Override
    public void onTextFormatted(String formattedText) {
        // Called with the presenter's formatted card number; moving the selection to the text
        // length keeps the cursor after the last character once the text is replaced.
        chipNumberField.setText(formattedText);
        chipNumberField.setSelection(chipNumberField.getText().toString().length());
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Each of these validators shows the presenter's error message in a dialog and returns false,
     * focusing the field for text inputs; it returns true when the message is null or when the
     * needed config or presenter is missing.
     */
    private boolean validateName() {
        if (profileInfo!=null&&profileInfo.getChildNameConfig()!=null&&validator !=null) {
            String nameError = validator.validateNickname(nicknameField.getText().toString(), profileInfo.getChildNameConfig());
            if (nameError != null) {
                MessageDialog.newInstance(getString(R.string.error), nameError).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                nicknameField.requestFocus();
                return false;
            }

        }
        return true;
    }

    private boolean validateDateOfBirth() {
        // The presenter checks the displayed date text against the age config, the same config
        // that bounds the date picker in onClick.
        if (profileInfo!=null&&profileInfo.getHealthProfileConfig()!=null&&profileInfo.getHealthProfileConfig().getAgeConfig()!=null&&validator !=null) {
            String dateError = validator.validateDateOfBirth(dateOfBirthView.getText().toString(), profileInfo.getHealthProfileConfig().getAgeConfig());
            if (dateError != null) {
                MessageDialog.newInstance(getString(R.string.error), dateError).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                dateOfBirthView.requestFocus();
                return false;
            }
        }
        return true;
    }

    /**
     * Passes the current cardType and the configured chip-number settings, so the rule applied
     * depends on which card type was last selected.
     */
    private boolean validateChipNumber(){
        if(profileInfo!=null&&validator !=null) {
            String cardError = validator.validateCardNumber(chipNumberField.getText().toString(), cardType,profileInfo.getChipNumber());
            if (cardError != null) {
                MessageDialog.newInstance(getString(R.string.error), cardError).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                chipNumberField.requestFocus();
                return false;
            }
        }
        return true;
    }

    private boolean validateSchool() {
        // Validates the display name at schoolIndex, which is the prompt when nothing was picked,
        // leaving the presenter to reject it.
        if((schoolIndex>=0&&schoolIndex<schoolNames.size()) &&validator !=null) {
            String schoolError = validator.validateSchool(schoolNames.get(schoolIndex));
            if (schoolError != null) {
                MessageDialog.newInstance(getString(R.string.error), schoolError).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                return false;
            }
        }
        return true;
    }

    private boolean validateSchoolLevel() {
        int index = schoolLevelSpinner.getSelectedItemPosition();
        if((index>=0&&index<schoolLevels.size()) &&validator !=null) {
            String schoolLevelError = validator.validateSchoolLevel(schoolLevels.get(index));
            if (schoolLevelError != null) {
                MessageDialog.newInstance(getString(R.string.error), schoolLevelError).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                return false;
            }
        }
        return true;
    }

    private boolean validateWatchOption(){
        // getCheckedRadioButtonId returns -1 when no button in the group is checked; this dialog
        // uses the string-resource overload.
        if(watchOptionGroup.getCheckedRadioButtonId()==-1) {
            MessageDialog.newInstance(R.string.error, R.string.please_select_watch_option).show(getFragmentManager(), MessageDialog.class.getSimpleName());
            return false;
        }
        return true;
    }

    private boolean isWatchOptionYes() {
        // True for any checked id other than rb_no; validateAll checks the watch option before
        // height and weight, so there they always see a real choice.
        return (R.id.rb_no!=watchOptionGroup.getCheckedRadioButtonId());
    }

    private boolean validateHeight(){
        if(profileInfo!=null&&profileInfo.getHealthProfileConfig()!=null&&profileInfo.getHealthProfileConfig().getHeightConfig()!=null){
            // The watch answer goes to the presenter together with the height config and the raw
            // text.
            String heightError = validator.validateHeight(heightField.getText().toString(),isWatchOptionYes(),profileInfo.getHealthProfileConfig().getHeightConfig());
            if (heightError != null) {
                MessageDialog.newInstance(getString(R.string.error), heightError).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                heightField.requestFocus();
                return false;
            }
        }
        return true;
    }

    private boolean validateWeight(){
        if(profileInfo!=null&&profileInfo.getHealthProfileConfig()!=null&&profileInfo.getHealthProfileConfig().getWeightConfig()!=null){
            // Same pattern as height, using the weight config and the watch answer.
            String weightError = validator.validateWeight(weightField.getText().toString(),isWatchOptionYes(),profileInfo.getHealthProfileConfig().getWeightConfig());
            if (weightError != null) {
                MessageDialog.newInstance(getString(R.string.error), weightError).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                weightField.requestFocus();
                return false;
            }
        }
        return true;
    }

    private boolean validateCardType(){
        int cardTypeIndex = cardTypeSpinner.getSelectedItemPosition();
        // The upper bound excludes the last entry, so the no-card choice skips the presenter check
        // while the prompt at index 0 is still checked.
        if((cardTypeIndex>=0&&cardTypeIndex<cardTypes.size()-1) &&validator !=null) {
            String cardTypeError = validator.validateCardType(cardTypes.get(cardTypeIndex));
            if (cardTypeError != null) {
                MessageDialog.newInstance(getString(R.string.error), cardTypeError).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                return false;
            }
        }
        return true;
    }

    private boolean validateAll(){
        // Checks run in form order and stop at the first failure, so only one error dialog shows
        // at a time.
        if(!validateName())
            return false;
        else if(!validateDateOfBirth())
            return false;
        else if(!validateSchool())
            return false;
        else if(!validateSchoolLevel())
            return false;
        else if(!validateCardType())
            return false;
        else if(!validateChipNumber())
            return false;
        else if(!validateWatchOption())
            return false;
        else if(!validateHeight())
            return false;
        else if(!validateWeight())
            return false;
        return true;
    }

    private void checkNetworkAndLoad(){
        // Without a network only the connection error is shown and no school list is requested.
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            if(validator !=null)
                validator.loadChildInfo();
        } else {
            MessageDialog.newInstance(getString(R.string.error), getResources().getString(R.string.connection_error)).show(getFragmentManager(),MessageDialog.class.getSimpleName());
        }
    }

    @Override
    public void showChildCard(SchoolsResponse schoolsResponse) {
        // Rebuilds schoolNames with the prompt first, e.g. schools A and B give [prompt, A, B],
        // and pushes the list into the picker if it exists yet.
        if(schoolsResponse!=null){
            schools=schoolsResponse.getSchools();
            if(schools!=null) {
                schoolNames.clear();
                schoolNames.add(getResources().getString(R.string.school_prompt));
                for (int i = 0; i < schools.size(); i++) {
                    schoolNames.add(schools.get(i).getSchoolName());
                }
                if (schoolPicker != null) {
                    schoolPicker.setSchools(schoolNames);
                }
            }
        }
        }


    /**
     * Handles a pick from the school picker: closes its search, shows the name on the button and
     * rebuilds the level list as the prompt followed by that school's levels.
     */
    private com.renretia.smartbuddy.callback.IndexedCallback<String> schoolSelectListener=new com.renretia.smartbuddy.callback.IndexedCallback<String>() {
        @Override
        public void onItemChanged(int position, String schoolName) {
            if (schoolPicker != null) {
                schoolPicker.setSearchVisible(false, null);
            }
            schoolButton.setText(schoolName);
            // The index is found by name, so with duplicate school names the last match wins;
            // index 0 is the prompt and yields only the level prompt.
            schoolIndex=schoolNames.lastIndexOf(schoolName);
            schoolLevels.clear();
            if(schoolIndex==0){
                schoolLevels.add(getResources().getString(R.string.school_level_prompt));
            }
            else{
                schoolLevels.add(getResources().getString(R.string.school_level_prompt));
                // For schoolIndex 2 the levels come from schools.get(1), matching the one-slot
                // offset of the prompt.
                if(schools.get(schoolIndex-1).getLevels()!=null)
                schoolLevels.addAll(schools.get(schoolIndex-1).getLevels());
            }
            // The level adapter was built on this same list, so notifying it is enough for the
            // spinner to show the new levels.
            schoolLevelAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Labels are set to no and yes, with cancelListener deciding what each does.
     */
    private void showCancelDialog() {
        cancelDialog = MessageDialog.newInstance(R.string.cancel_add_child_title, R.string.cancel_add_child_message);
        cancelDialog.setButtonLabels(getResources().getString(R.string.no),getResources().getString(R.string.yes));
        cancelDialog.setListener(cancelListener);
        cancelDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }
    private MessageDialog.DialogActionListener cancelListener = new MessageDialog.DialogActionListener() {
        @Override
        public void onPositive(DialogFragment fragment) {
            AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnAddChild_Cancel_Yes, null, getActivity());
            fragment.dismiss();
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack,
            // leaving the add-child flow entirely.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        @Override
        public void onNegative(DialogFragment fragment) {
            fragment.dismiss();
        }

        @Override
        public void onNeutral(DialogFragment fragment) {

        }
    };

    /**
     * Assembles the child request from the form; it is meant to run after validateAll has passed,
     * since it indexes schools with schoolIndex - 1.
     */
    private ChildInformationRequest buildRequest() {
        String nickname = nicknameField.getText().toString();
        String dateOfBirth = dateOfBirthView.getText().toString();
        // Asks CommonUtils.reformatDate to convert the displayed date from DATE_FORMAT_PATTERN
        // into yyyy/MM/dd.
        dateOfBirth=CommonUtils.reformatDate(DATE_FORMAT_PATTERN,
                "yyyy/MM/dd", dateOfBirth);
        // The request's school field carries the school id as text, not its name, e.g. schoolIndex
        // 3 takes the id of schools.get(2).
        String schoolName = String.valueOf(schools.get(schoolIndex-1).getId());
        String schoolLevel = schoolLevelSpinner.getSelectedItem().toString();
        // Stays null when both height and weight are empty, so no health profile is sent.
        ChildHealthProfile childHealthProfile=null;
        // Height goes through Integer.parseInt and weight through Float.parseFloat, so a decimal
        // weight parses with or without a height.
        if(!(weightField.getText().toString().isEmpty())&&!(heightField.getText().toString().isEmpty()))
        {
            childHealthProfile=new ChildHealthProfile(Integer.parseInt(heightField.getText().toString()), Float.parseFloat(weightField.getText().toString()));
        }
        else if(!(weightField.getText().toString().isEmpty())){
            childHealthProfile=new ChildHealthProfile(Float.parseFloat(weightField.getText().toString()));
        }
        else if(!(heightField.getText().toString().isEmpty())){
            childHealthProfile=new ChildHealthProfile(Integer.parseInt(heightField.getText().toString()));
        }
        ChildInformationRequest childInfoRequest = new ChildInformationRequest(nickname, dateOfBirth,schoolName,schoolLevel,childHealthProfile);
        // Without a changed avatar the request carries a null avatar; otherwise the shown bitmap
        // is encoded with ImagePickHelper.bitmapToDataUri.
        if(!avatarChanged){
            childInfoRequest.setAvatar(null);
        }else {
            Bitmap avatarBitmap = ((BitmapDrawable) avatarView.getDrawable()).getBitmap();
            childInfoRequest.setAvatar(ImagePickHelper.bitmapToDataUri(avatarBitmap));
        }
        return childInfoRequest;
    }

    /**
     * Returns null for the prompt, the last no-card entry, an unknown name or a none card;
     * otherwise a card info carrying the type code and the typed number.
     */
    private ChildCardInfo buildCardInfo() {
        int selectedIndex = cardTypeSpinner.getSelectedItemPosition();
        ChildCardInfo cardInfo = null;
        if (selectedIndex > 0&&selectedIndex<cardTypes.size()-1&&cardManager!=null) {
            CardTypeInfo cardTypeInfo = cardManager.getCardTypes().get(cardTypes.get(selectedIndex));
            if (cardTypeInfo != null && !cardTypeInfo.isNoneCard()) {
                cardInfo = new ChildCardInfo(cardTypeInfo.getCardType());
                cardInfo.setDisplayNumber(chipNumberField.getText().toString());
            }
        }
        return cardInfo;
    }

    @Override
    public void onClick(final View viewActivated) {
        // The keyboard is hidden even for clicks the debounce then drops.
        CommonUtils.hideKeyboard(viewActivated);
        // Clicks within 1000 ms of the last accepted one are ignored, e.g. a second tap 400 ms
        // later does nothing.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
            return;
        lastClickTime = SystemClock.elapsedRealtime();

        if(viewActivated.getId()!=R.id.spn_select_school||viewActivated.getId()!=R.id.btn_back){
        if (schoolPicker != null && schoolPicker.isSearchVisible()) {
            schoolPicker.setSearchVisible(false, null);
            return;}
        }

        switch (viewActivated.getId()) {
            case R.id.spn_select_school:
                CommonUtils.hideKeyboard(viewActivated);
                if (schoolPicker != null) {
                    // The picker is positioned at schoolIndex - 1, the schools index of the
                    // current choice, or -1 when only the prompt is chosen.
                    schoolPicker.setSearchVisible(true, schoolIndex-1);
                }
                break;
            case R.id.btn_back: {
                showCancelDialog();
                break;
            }
            case R.id.iv_child_avatar: {
                showAvatarPicker();
                break;
            }

            case R.id.btn_next: {
                // Submission needs both valid input and a network; the request is stored in
                // pendingRequest before submit so showResponse can read it later.
                if (validateAll()) {
                    if (CommonUtils.isNetworkAvailable(getActivity())) {
                        if(validator !=null) {
                            pendingRequest=null;
                            ChildCardInfo cardInfo = buildCardInfo();
                            ActivateRequest activateRequest = null;
                            pendingRequest=buildRequest();
                            // An activate request carrying the hub's user id is only built when a
                            // card goes along with the child.
                            if (cardInfo != null) {
                                ChildHubFragment childHubFragment = (ChildHubFragment) getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
                                activateRequest = new ActivateRequest(childHubFragment.getUserProfile().getUserId());
                            }
                            validator.submit(activateRequest,pendingRequest,cardInfo);
                        }
                    } else {
                        MessageDialog.newInstance(getString(R.string.error), getResources().getString(R.string.connection_error)).show(getFragmentManager(),MessageDialog.class.getSimpleName());
                    }
                }
                break;
            }
            case R.id.edt_date_of_birth:

                // The picker's upper limit defaults to now; with a health-profile config the
                // presenter supplies both bounds from its age config.
                Long minDate=null;
                Calendar cal = Calendar.getInstance();
                String dateofbirth=dateOfBirthView.getText().toString();
                Long maxDate= cal.getTimeInMillis();
                if(validator !=null&&profileInfo!=null&&profileInfo.getHealthProfileConfig()!=null) {
                    maxDate = validator.computeMaxDateMillis(profileInfo.getHealthProfileConfig().getAgeConfig());
                    minDate = validator.computeMinDateMillis(profileInfo.getHealthProfileConfig().getAgeConfig());
                }
                // An existing date starts the picker on that day and a parse failure leaves it on
                // today; an empty field starts at the upper limit.
                if(!TextUtils.isEmpty(dateofbirth)){
                    try {
                        SimpleDateFormat parseFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.ENGLISH);
                        Date date= parseFormat.parse(dateofbirth);
                        if(date!=null)
                            cal.setTime(date);
                    } catch (ParseException e) {
                    }
                }else if(maxDate!=null)
                    cal.setTimeInMillis(maxDate);
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this,
                        cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
                if(maxDate!=null)
                    datePickerDialog.getDatePicker().setMaxDate(maxDate);
                if(minDate!=null)
                    datePickerDialog.getDatePicker().setMinDate(minDate);
                datePickerDialog.show();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View currentView, int position, long l) {
        switch (adapterView.getId()) {
            case R.id.spn_card_type: {
                onCardTypeSelected(position);
                break;
            }
            case R.id.spn_select_school: {
                schoolLevels.clear();
                if(position==0){
                    schoolLevels.add(getResources().getString(R.string.school_level_prompt));
                }
                else{
                    schoolLevels.add(getResources().getString(R.string.school_level_prompt));
                    if(schools.get(position-1).getLevels()!=null)
                        schoolLevels.addAll(schools.get(position-1).getLevels());
                }
                schoolLevelAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Positions strictly between the prompt and the last entry enable the card-number field and
     * prefill it; position 0 or the last entry disables and clears it.
     */
    private void onCardTypeSelected(int position) {
        if (position != 0 && position != cardTypes.size() - 1) {
            setCardNumberEnabled(true);
            // Must run before the SBCard check, because it sets the cardType field that the check
            // reads.
            String cardNumber = getCardNumberForType();
            chipNumberField.setText(cardNumber);
            chipNumberField.setSelection(chipNumberField.getText().toString().length());
            // An SBCard shows the note and the chip hint; every other card uses the card-number
            // hint.
            if (cardType.equals("SBCard")) {
                noteView.setVisibility(View.VISIBLE);
                chipNumberField.setHint(R.string.chip_number_hint);
            } else {
                noteView.setVisibility(View.GONE);
                chipNumberField.setHint(R.string.card_number_hint);
            }
        } else {
            noteView.setVisibility(View.GONE);
            setCardNumberEnabled(false);
            chipNumberField.getText().clear();
            // For the last entry the hint reads not applicable and cardType becomes "None"; for
            // the prompt cardType is reset to null.
            if (position == cardTypes.size() - 1) {
                chipNumberField.setHint(R.string.not_applicable);
                cardType = "None";
            } else {
                chipNumberField.setHint(R.string.chip_number_hint);
                cardType = null;
            }
        }
    }

    /**
     * Looks up the CardTypeInfo by display name, stores its type code in cardType and returns its
     * card prefix, which is also given to the presenter; returns "" when no info matches.
     */
    private String getCardNumberForType() {
        String cardValue = "";
        int selectedIndex = cardTypeSpinner.getSelectedItemPosition();
        if (selectedIndex >= 0&&selectedIndex<cardTypes.size()) {
            CardTypeInfo cardTypeInfo = cardManager.getCardTypes().get(cardTypes.get(selectedIndex));
            if (cardTypeInfo != null) {
                cardType = cardTypeInfo.getCardType();
                cardValue = cardTypeInfo.getPrefixStartedCard();
                if (validator !=null) {
                    validator.setFormattedText(cardValue);
                }
            }
        }
        return cardValue;
    }



    @Override
    public void showResponse(final ChildInformationResponse responseCard) {
        // Null responses are ignored; setting responseReceived keeps onDestroyView from reporting
        // a back navigation.
        if (responseCard != null) {
            responseReceived=true;
            // The card type is read from pendingRequest into a local that shadows the field of the
            // same name.
            String cardType=null;
            if(pendingRequest!=null)
                cardType=pendingRequest.getCardType();
                if (cardType!= null) {
                    if (!cardType.isEmpty() && "SBCard".equals(cardType)) {
                        // For an SBCard the number with spaces removed is copied into a char array
                        // for the OTP step, e.g. "1234 5678" becomes eight chars.
                        int length = chipNumberField.getText().toString().replaceAll(" ", "").length();
                        char[] chipChars = new char[length];
                        chipNumberField.getText().toString().replaceAll(" ", "").getChars(0, length, chipChars, 0);
                        if (validator != null) {
                            validator.showOtp(AddChildFragment.this, pendingRequest, responseCard, addingFromDashboard,
                                    chipChars, isWatchOptionYes());
                        }
                    } else {
                        // Other cards ask the user to confirm the link with the formatted number;
                        // only the neutral button continues to submitChild.
                        String chipNumber = chipNumberField.getText().toString();
                        String displayName = CardTypes.getDisplayName(cardType, getActivity());

                        showDialogWithListener(0, getString(R.string.notify_link_title, displayName),
                                getString(R.string.notify_link_content, AppUtils.getInstance().formatCardNumber(chipNumber)),
                                new MessageDialog.DialogActionListener() {
                                    @Override
                                    public void onNegative(DialogFragment fragment) {

                                    }

                                    @Override
                                    public void onPositive(DialogFragment fragment) {

                                    }

                                    @Override
                                    public void onNeutral(DialogFragment fragment) {
                                        submitChild(responseCard);
                                    }
                                });
                    }
                } else {
                    // With no card type on the request, the flow goes straight to additional info.
                    submitChild(responseCard);
                }
            }

    }

    private void submitChild(ChildInformationResponse responseCard) {
        // Records the new child id through setChildId before the presenter opens the
        // additional-info step with the id as text.
        setChildId(responseCard.getChildId());
        if (validator != null)
            validator.showAdditionalInfo(AddChildFragment.this, "" + responseCard.getChildId(), pendingRequest, isWatchOptionYes());
    }

    @Override
    public void showException(LocalizedApiError exception) {
        if (exception != null) {
            // A known existing-card error shows its own dialog and stops here; other errors,
            // including a null exception, reach showErrorDialog, which shows nothing for null.
            if (showExistingCardDialog(exception.getErrorCode(),chipNumberField.getText().toString()))
                return;
        }
        showErrorDialog(getString(R.string.error), exception);
    }


    @Override
    public void showError(int errorCode, String errorMessage) {
        if (!showExistingCardDialog(errorCode,chipNumberField.getText().toString())) {
            // Error 3000 with a message moves focus to the field it names, childName or
            // chipNumber, before the generic error dialog appears.
            if (errorCode == 3000 && !TextUtils.isEmpty(errorMessage)) {
                if (errorMessage.contains("childName")) {
                    nicknameField.requestFocus();
                } else if (errorMessage.contains("chipNumber")) {
                    chipNumberField.requestFocus();
                } else if (errorMessage.contains("userName")) {

                } else if (errorMessage.contains("password")) {

                }
            }
            showErrorDialog(getString(R.string.error), new LocalizedApiError(errorCode, errorMessage));
        }
    }

    @Override
    public void onDestroyView() {
        // Detaching and clearing the presenter stops callbacks into a view that is being torn
        // down.
        if (validator !=null) {
            validator.detach();
            validator =null;
        }
        clearViews();
        if((MainActivity)getActivity()!=null)
            ((MainActivity) getActivity()).setBackPressListener(null);
        super.onDestroyView();
        // Runs after super, telling a fragment targeted at this one about the back navigation with
        // RESULT_CODE_BACK as the request code, unless a response arrived.
        if (!responseReceived && getTargetFragment() != null) {
            getTargetFragment().onActivityResult(RESULT_CODE_BACK, Activity.RESULT_OK, null);
        }
    }

    @Override
    public void onStop() {
        // Dismisses a showing progress dialog so it does not outlive the stopped screen.
        if(progressDialog !=null&&progressDialog.isShowing())
            progressDialog.dismiss();
        hideLoading();
        super.onStop();
    }

    public void showAvatarPicker() {
        // Offers clear, gallery, camera and cancel in a centered dialog; every button dismisses it
        // first.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_change_image, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null)
            dialog.getWindow().setGravity(Gravity.CENTER);

        view.findViewById(R.id.btn_clear_current_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing resets avatarChanged so buildRequest sends no avatar.
                avatarChanged = false;
                avatarView.setImageResource(R.drawable.ic_default_profile);
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Without read permission, the runtime request is made on API 23 and above and the
                // helper continues in onRequestPermissionsResult; with it, the gallery picker
                // opens.
                int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= 23)
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE
                        }, GALLERY_PERMISSIONS_REQUEST);
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
                }

            }
        });

        view.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= 23)
                        requestPermissions(new String[]{Manifest.permission.CAMERA
                        }, CAMERA_PERMISSIONS_REQUEST);
                } else {
                    // The output URI is kept in imageUri, and the camera is only launched when one
                    // could be created.
                    imageUri = ImagePickHelper.createOutputUri(getActivity());
                    if (imageUri != null) {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO);
                    }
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
    public Context getContext() {
        // The presenter's context is the hosting activity.
        return getActivity();
    }

    @Override
    public void showLoading() {
        progressDialog.show();
    }

    @Override
    public void hideLoading() {
        if(progressDialog !=null)
            progressDialog.dismiss();
    }

    @Override
    public void showErrorDialog(String errorTitle, LocalizedApiError exception) {
        // Null exceptions show nothing; a positive error code uses the MessageDialog overload that
        // also takes the code.
        if (exception != null) {
            if (exception.getErrorCode() > 0){
                MessageDialog.newInstance(exception.getErrorCode(), errorTitle, exception.toDisplayMessage(getActivity())).show(getFragmentManager(), MessageDialog.class.getSimpleName());}
            else
                MessageDialog.newInstance(errorTitle, exception.toDisplayMessage(getActivity())).show(getFragmentManager(), MessageDialog.class.getSimpleName());

        }
    }

    @Override
    public void showMessage(String title, String msg) {
        MessageDialog.newInstance(title, msg).show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code other than RESULT_CODE_BACK is treated as a photo result. avatarChanged
        // is set before the helper runs, only when a cropped photo was returned.
        if(requestCode!=RESULT_CODE_BACK) {
            if(resultCode==Activity.RESULT_OK && requestCode==UCrop.REQUEST_CROP)
                avatarChanged = true;
            // The helper receives imageUri so a camera capture can be read back from the location
            // handed to the camera.
            ImagePickHelper.onActivityResult(resultCode, requestCode, data, AddChildFragment.this, avatarView, imageUri);
        }else {
            // RESULT_CODE_BACK with RESULT_OK marks a return to this screen and tracks the page
            // again.
            if(resultCode==Activity.RESULT_OK) {
                trackScreen();
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        CommonUtils.hideKeyboard(view);
        // Returning false leaves the event unconsumed, so the spinner still opens after the
        // keyboard is hidden.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // ImagePickHelper receives the first grant result and returns the URI to keep, which
        // replaces imageUri.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an interrupted permission request delivers no results
        if (grantResults.length > 0)
            imageUri = ImagePickHelper.onPermissionResult(requestCode, grantResults[0], this);

    }

    @Override
    public void onAction() {
        // Back-press action from MainActivity; shows the same cancel dialog as the back button.
        showCancelDialog();
    }

    private void trackScreen(){
        // The page is tracked under the dashboard section when opened from it, otherwise under
        // settings.
        if(addingFromDashboard)
            AnalyticsTracker.getInstance().trackPageWithFlag(PageName.add_child, PageName.MainSection.DASHBOARD.getValue(),false, getActivity());
        else
            AnalyticsTracker.getInstance().trackPageWithFlag(PageName.add_child, PageName.MainSection.SETTINGS.getValue(),false, getActivity());
    }
    @Override
    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
        // Builds the picked date at midnight and compares it with now; a future date is replaced
        // by today, e.g. picking tomorrow shows today, while picking today keeps it because
        // midnight is not after the current time.
        Calendar day = Calendar.getInstance();
        Calendar input = (Calendar) day.clone();
        input.set(i, i1, i2, 0, 0, 0);
        input.set(Calendar.MILLISECOND, 0);
        if (input.after(day)) {
            dateOfBirthView.setText(new SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.ENGLISH).format(day.getTime()));
        } else {
            dateOfBirthView.setText(new SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.ENGLISH).format(input.getTime()));
        }
    }
}
