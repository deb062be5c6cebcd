/*
 * Lets the user create a savings goal for a child, or edit or delete an existing one. Whether a
 * goal arrives in the arguments decides which mode it is in, shown either as a submit button or as
 * an update/delete pair. The logo is chosen in a separate AddGoalLogoFragment and comes back
 * through a local broadcast, which sets the displayed image and the logoChanged/usingDefaultLogo
 * flags. On submit or update, validateForm checks the logo, then the name and price against limits
 * taken from the grandparent ChildHubFragment's config, before a GoalRequest is built and sent.
 * Add, update and delete calls all report to one shared goalObserver, whose subscriptions sit in a
 * CompositeDisposable that is cleared in onStop and disposed in onDestroy.
 */
package com.renretia.smartbuddy.goal.edit;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildAwareFragment;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.model.AppConfig;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.child.goal.GoalNotice;
import com.renretia.smartbuddy.model.child.goal.GoalRequest;
import com.renretia.smartbuddy.model.child.goal.GoalsAchievedData;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.analytics.PageName;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.Response;

public class GoalEditFragment extends ChildAwareFragment implements View.OnClickListener {

    /**
     * Request code passed to the logo picker via setTargetFragment; the same code with RESULT_OK
     * makes onActivityResult log the page view again.
     */
    private static final int REQ_LOGO_GOAL = 1405;

    private EditText nameInput;
    private EditText priceInput;
    private CircleImageView logoImage;
    private SmartBuddyApi goalService;
    private CompositeDisposable disposables;
    private PrefsStore userSession;
    private MessageDialog deleteDialog;
    private View rootView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private ProgressDialog progressDialog;
    /**
     * Set from the arguments in onCreate and replaced by onChildSelected; add, update and delete
     * requests are all addressed with it.
     */
    private int childId;
    /**
     * Null means add mode; otherwise the goal being edited, used to prefill the form and to supply
     * the id for update requests.
     */
    private GoalsAchievedData goal;
    /**
     * Becomes true only when the logo broadcast carries an image URL or bitmap; it decides whether
     * update requests include an image.
     */
    private boolean logoChanged = false;
    /**
     * Set when the logo broadcast carries neither extra, so ensureLogo stops accepting the goal's
     * existing server logo.
     */
    private boolean usingDefaultLogo = false;

    /**
     * Time of the last accepted click, from the elapsed-since-boot clock, which keeps counting
     * through sleep and is unaffected by wall-clock changes.
     */
    private long lastClickTime = 0;

    /**
     * The keys written here must match the ones read back in onCreate; pass a null goal to open
     * the screen in add mode.
     */
    public static GoalEditFragment newInstance(int childId, GoalsAchievedData goal) {
        GoalEditFragment goalEditFragment = new GoalEditFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("com.renretia.smartbuddy.args.ARG_CHILD_ID", childId);
        bundle.putParcelable("com.nets.smartbuddy.args.ARG_GOAL_EDIT", goal);
        goalEditFragment.setArguments(bundle);
        return goalEditFragment;
    }

    /**
     * Showing creates a dialog only when none is currently visible, so repeated show calls don't
     * stack dialogs. Hiding dismisses and drops the reference, so extra hide calls from onStop and
     * onDestroy do nothing.
     */
    public void showProgress(boolean isShow) {
        if (isShow) {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @Override
    public void onResume() {
        // The keyboard listener exists only when initViews found a parent fragment. It is attached
        // here and detached in onPause, so it reacts only while this screen is in the foreground.
        if (layoutListener != null) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }

        // Lets the logo picker's result broadcast reach logoReceiver; it is unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(logoReceiver,
                        new IntentFilter("com.nets.smartbuddy.args.ARG_LOGO_GOAL"));
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (layoutListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
        // Slides in when entering and out when leaving, using the same animator for both the push
        // and pop directions.
        Animator animator = AnimatorInflater.loadAnimator(getActivity(),
                enter ? R.animator.slide_in_left : R.animator.slide_out_left);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the exit animation does this, turning the ChildHubFragment's bottom
                // navigation back on once this screen has slid away.
                if (!enter && getParentFragment() != null
                        && getParentFragment().getParentFragment() != null
                        && getParentFragment().getParentFragment() instanceof ChildHubFragment) {
                    ((ChildHubFragment) getParentFragment().getParentFragment()).setBottomNavVisible(true);
                }
            }
        });
        return animator;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies to the whole host activity window, making the keyboard pan the content instead
        // of resizing the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (getArguments() != null) {
            childId = getArguments().getInt("com.renretia.smartbuddy.args.ARG_CHILD_ID");
            goal = getArguments().getParcelable("com.nets.smartbuddy.args.ARG_GOAL_EDIT");
        }

        // Must run after the arguments are read, because trackScreen chooses the edit or add page
        // name from whether goal is null.
        trackScreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_adding_goal, container, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        TextView title = (TextView) rootView.findViewById(R.id.txt_title);
        title.setText(getString(R.string.add_goal));

        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        // The service, the disposable container and the session are all created with the view, so
        // onClick and the listeners rely on onCreateView having run.
        goalService = ApiClientFactory.createService(SmartBuddyApi.class);
        disposables = new CompositeDisposable();
        userSession = PrefsStore.getInstance(getActivity());

        logoImage = (CircleImageView) rootView.findViewById(R.id.img_logo_goal);
        logoImage.setOnClickListener(this);
        nameInput = (EditText) rootView.findViewById(R.id.edt_name_goal);
        priceInput = (EditText) rootView.findViewById(R.id.edt_price_goal);
        // Puts the cursor at the end of any text already in the field.
        priceInput.setSelection(priceInput.getText().toString().length());
        Button submitBtn = (Button) rootView.findViewById(R.id.btn_submit);
        LinearLayout updateContainer = (LinearLayout) rootView.findViewById(R.id.ll_edit);
        Button updateBtn = (Button) rootView.findViewById(R.id.btn_update);
        Button deleteBtn = (Button) rootView.findViewById(R.id.btn_delete);

        if (goal != null) {
            nameInput.setText(goal.getGoalName());
            // Prefills the target amount as text, and the next line moves the cursor after it.
            priceInput.setText(goal.formatAmountTarget(false));
            priceInput.setSelection(priceInput.getText().toString().length());
            if (!TextUtils.isEmpty(goal.getGoalLogo())) {
                Glide.with(getActivity())
                        .load(goal.getGoalLogo().replace("\\/", "/"))
                        .apply(RequestOptions.placeholderOf(R.drawable.ic_goal))
                        .into(logoImage);
            } else {
                // With no stored logo, goal.getGoalLogo() is empty, so ensureLogo will demand that
                // a new picture be picked before saving.
                logoImage.setImageResource(R.drawable.ic_default_profile);
            }

            // Edit mode swaps the single submit button for the update/delete container.
            submitBtn.setVisibility(View.GONE);
            updateContainer.setVisibility(View.VISIBLE);
        } else {
            submitBtn.setVisibility(View.VISIBLE);
            updateContainer.setVisibility(View.GONE);
        }

        // The watcher is attached after the prefill, so the setText calls above do not pass
        // through it.
        priceInput.addTextChangedListener(priceWatcher);

        submitBtn.setOnClickListener(this);
        updateBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        rootView.findViewById(R.id.ll_container).setOnClickListener(this);
        rootView.findViewById(R.id.img_edit).setOnClickListener(this);

        // The keyboard listener is given the grandparent fragment; it stays null without a parent,
        // and onResume/onPause then skip it.
        if (getParentFragment() != null) {
            layoutListener = AppUtils.getInstance().createKeyboardListener(rootView,
                    getParentFragment().getParentFragment());
        }

    }

    /**
     * Checks three things in order: the name is not empty, it does not contain '|', and its length
     * lies within range min..max inclusive. Each failure focuses the field, shows an error dialog
     * and sets a false tint; success sets a true tint. For example, with min 1 and max 30, a
     * 31-character name fails the third check.
     */
    private boolean validateName(AppConfig.AmountRange range) {
        if (TextUtils.isEmpty(nameInput.getText().toString())) {
            nameInput.requestFocus();
            MessageDialog.newInstance(getString(R.string.error), getString(R.string.name_goal_empty))
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            CommonUtils.setInputTint(nameInput, getActivity(), false);
            return false;
        } else if (nameInput.getText().toString().contains("|")) {
            nameInput.requestFocus();
            MessageDialog.newInstance(getString(R.string.error),
                    getString(R.string.goal_name_dont_allow_character))
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());

            CommonUtils.setInputTint(nameInput, getActivity(), false);
            return false;
        } else if (nameInput.getText().length() > range.getMax()
                || nameInput.getText().length() < range.getMin()) {
            nameInput.requestFocus();
            MessageDialog.newInstance(getString(R.string.error),
                    getString(R.string.goal_name_between,
                            String.valueOf(range.getMin()),
                            String.valueOf(range.getMax())))
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());

            CommonUtils.setInputTint(nameInput, getActivity(), false);
            return false;
        }

        CommonUtils.setInputTint(nameInput, getActivity(), true);
        return true;
    }

    /**
     * Converts the cent limits to dollars, trims the input, strips commas and parses it. For
     * example, min 100 and max 100000 become 1.0 and 1000.0, and "1,500.50" parses to 1500.5,
     * which is above the max and fails; the dialog then shows "$1.0" and "$1000.0", built with
     * String.valueOf.
     */
    private boolean validatePrice(AppConfig.AmountRange range) {
        if (TextUtils.isEmpty(priceInput.getText().toString())) {
            priceInput.requestFocus();
            MessageDialog.newInstance(getString(R.string.error), getString(R.string.price_goal_empty))
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            CommonUtils.setInputTint(priceInput, getActivity(), false);
            return false;
        }

        // The configured limits are in cents
        double max;
        // Any exception while reading a limit is reported with the same empty-price message as a
        // blank field.
        try {
            max = ((double) range.getMax()) / 100;
        } catch (Exception e) {
            priceInput.requestFocus();
            MessageDialog.newInstance(getString(R.string.error), getString(R.string.price_goal_empty))
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            CommonUtils.setInputTint(priceInput, getActivity(), false);
            return false;
        }

        double min;
        try {
            min = ((double) range.getMin()) / 100;
        } catch (Exception e) {
            priceInput.requestFocus();
            MessageDialog.newInstance(getString(R.string.error), getString(R.string.price_goal_empty))
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            CommonUtils.setInputTint(priceInput, getActivity(), false);
            return false;
        }

        try {
            // The input is parsed twice, once for each bound. Text that is not a number, such as
            // "1.2.3", throws NumberFormatException, which the catch below turns into the
            // empty-price message.
            if ((Double.parseDouble(priceInput.getText().toString().trim().replaceAll(",", "")) > max)
                    || (Double.parseDouble(priceInput.getText().toString().trim().replaceAll(",", "")) < min)) {
                priceInput.requestFocus();
                String cur = getString(R.string.dollar_sign);
                MessageDialog.newInstance(getString(R.string.error),
                        getString(R.string.goal_target_validation,
                                String.format("%s%s", cur, String.valueOf(min)),
                                String.format("%s%s", cur, String.valueOf(max))))
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                CommonUtils.setInputTint(priceInput, getActivity(), false);
                return false;
            }
        } catch (Exception e) {
            priceInput.requestFocus();
            MessageDialog.newInstance(getString(R.string.error), getString(R.string.price_goal_empty))
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            CommonUtils.setInputTint(priceInput, getActivity(), false);
            return false;
        }


        CommonUtils.setInputTint(priceInput, getActivity(), true);
        return true;
    }

    /**
     * Returns true when a new logo was picked, or when an existing goal already has a server logo
     * and the user has not reset to the default. In add mode goal is null, so a pick is always
     * required. On failure a dialog appears whose neutral button opens the picker.
     */
    private boolean ensureLogo() {
        if (logoChanged) {
            return true;
        }

        if (!logoChanged && !usingDefaultLogo) {
            if (goal != null && !TextUtils.isEmpty(goal.getGoalLogo())) {
                return true;
            }
        }

        MessageDialog messageDialog =
                MessageDialog.newInstance(getString(R.string.error), getString(R.string.select_picture));
        messageDialog.setListener(pictureDialogListener);
        messageDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
        return false;
    }

    /**
     * The checks run as logo, then name, then price, and stop at the first failure, so only one
     * error dialog appears at a time. The result is also false, with no dialog, when the
     * grandparent isn't a ChildHubFragment or its config lacks goal name or target-money limits.
     */
    private boolean validateForm() {
        if (ensureLogo()) {
            if (getParentFragment() == null || getParentFragment().getParentFragment() == null
                    || !(getParentFragment().getParentFragment() instanceof ChildHubFragment)) {
                return false;
            }

            AppConfig config = ((ChildHubFragment) getParentFragment().getParentFragment()).getAccountStatus();
            if (config == null
                    || config.getGoalConfig() == null
                    || config.getGoalConfig().getName() == null
                    || config.getGoalConfig().getTargetMoney() == null) {
                return false;
            }

            if (validateName(config.getGoalConfig().getName())
                    && validatePrice(config.getGoalConfig().getTargetMoney())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the neutral button acts. It opens the logo picker exactly as tapping the logo does,
     * returning early if this fragment is no longer attached to a fragment manager.
     */
    private MessageDialog.DialogActionListener pictureDialogListener = new MessageDialog.DialogActionListener() {
        @Override
        public void onNegative(DialogFragment dialogFragment) {

        }

        @Override
        public void onPositive(DialogFragment dialogFragment) {

        }

        @Override
        public void onNeutral(DialogFragment dialogFragment) {
            if (getFragmentManager() == null) {
                return;
            }

            AddGoalLogoFragment fragment = new AddGoalLogoFragment();
            // Registers this fragment as the picker's target so the picker can report back through
            // onActivityResult with REQ_LOGO_GOAL.
            fragment.setTargetFragment(GoalEditFragment.this, REQ_LOGO_GOAL);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                    R.animator.slide_in_right, R.animator.slide_out_left);
            // The picker is added on top of this fragment and put on the back stack rather than
            // replacing it, so the name and price typed here survive while the picker is open.
            transaction.add(R.id.home_container, fragment, AddGoalLogoFragment.class.getSimpleName());
            transaction.addToBackStack(AddGoalLogoFragment.class.getSimpleName());
            transaction.commit();
        }

    };

    /**
     * A URL extra wins over a bitmap extra. When neither is present, the logo resets to the
     * default, and logoChanged false plus usingDefaultLogo true make ensureLogo fail until another
     * picture is picked.
     */
    private BroadcastReceiver logoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getStringExtra("com.nets.smartbuddy.actions.ACTION_LOGO_GOAL_STRING") !=null){
                logoChanged = true;
                Glide.with(getActivity())
                        .load(intent.getStringExtra("com.nets.smartbuddy.actions.ACTION_LOGO_GOAL_STRING").replace("\\/", "/"))
                        .apply(RequestOptions.placeholderOf(R.drawable.ic_goal))
                        .into(logoImage);
            }else if (intent.getParcelableExtra("com.nets.smartbuddy.actions.ACTION_LOGO_GOAL_BITMAP") != null) {
                logoChanged = true;
                logoImage.setImageBitmap((Bitmap)
                        intent.getParcelableExtra("com.nets.smartbuddy.actions.ACTION_LOGO_GOAL_BITMAP"));
            } else {
                logoChanged = false;
                usingDefaultLogo = true;
                logoImage.setImageResource(R.drawable.ic_default_profile);
            }
        }
    };


    /**
     * Shared by the add, update and delete calls. Success needs HTTP 200, an error header that
     * parses with code 0, and a non-null body. The progress dialog is not hidden on that path,
     * because popping the back stack stops the fragment and onStop hides it.
     */
    private Observer<Response<GoalNotice>> goalObserver = new Observer<Response<GoalNotice>>() {
        @Override
        public void onSubscribe(Disposable disposable) {
            // Keeping the disposable lets onStop cancel a request that is still in flight.
            disposables.add(disposable);
        }

        @Override
        public void onNext(Response<GoalNotice> goalNoticeResponse) {
            if (goalNoticeResponse.code() == 200) {
                // The outcome is read from the response headers, not the body; if no error info
                // parses from them, the dialog is simply closed.
                ApiError error = ApiError.fromResponse(goalNoticeResponse.headers());
                if (error != null) {
                    if (error.getErrorCode() == 0) {
                        if (goalNoticeResponse.body() != null) {
                            Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_GOAL_UPDATES");
                            // Broadcasts that the goals changed so listeners can refresh, then
                            // leaves this screen.
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                            getFragmentManager().popBackStack();
                        } else {
                            showProgress(false);
                        }
                    } else {
                        showProgress(false);
                        // With this code and a non-empty message, the message text is searched for
                        // "name" first and "targetMoney" second, and the matching field is focused
                        // and tinted; a message containing both highlights the name.
                        if (error.getErrorCode() == 3000
                                && !TextUtils.isEmpty(error.getErrorMessage())) {
                            if (error.getErrorMessage().contains("name")) {
                                nameInput.requestFocus();
                                CommonUtils.setInputTint(nameInput, getActivity(), false);
                            } else if (error.getErrorMessage().contains("targetMoney")) {
                                priceInput.requestFocus();
                                CommonUtils.setInputTint(priceInput, getActivity(), false);
                            }
                        }
                        MessageDialog.newInstance(error.getErrorCode(), getString(R.string.error), error.getErrorMessage())
                                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                } else {
                    showProgress(false);
                }

            } else {
                // Any status other than 200 shows a generic unavailable message that includes the
                // HTTP status code.
                showProgress(false);
                MessageDialog.newInstance(getString(R.string.error),
                        getString(R.string.service_temporarily_unavailable, goalNoticeResponse.code()))
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
        }

        @Override
        public void onError(Throwable e) {
            showProgress(false);
            // The timeout case must be tested first, because SocketTimeoutException is also an
            // IOException and would otherwise fall into the connection-error branch.
            // ConnectException and UnknownHostException are IOExceptions too, so the IOException
            // test alone already covers them.
            if (e instanceof SocketTimeoutException) {
                MessageDialog.newInstance(9199191,
                        R.string.error, R.string.network_not_available)
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else if (e instanceof ConnectException
                    || e instanceof UnknownHostException
                    || e instanceof IOException) {
                MessageDialog.newInstance(R.string.error, R.string.connection_error)
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else {
                MessageDialog.newInstance(getString(R.string.error), e.getMessage())
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
        }

        @Override
        public void onComplete() {
        }
    };

    /**
     * Attached to the delete confirmation, whose button labels are set to no/yes in onClick. Both
     * answers are logged for analytics; only the positive one sends a request.
     */
    private MessageDialog.DialogActionListener deleteDialogListener =  new MessageDialog.DialogActionListener() {
        @Override
        public void onNegative(DialogFragment dialogFragment) {
            AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnEditGoal_Delete_No,
                    null, getActivity());
        }

        @Override
        public void onPositive(DialogFragment dialogFragment) {
            AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnEditGoal_Delete_Yes,
                    null, getActivity());

            if (CommonUtils.isNetworkAvailable(getActivity())) {
                showProgress(true);
                // The delete request is addressed by token and childId only, and its result goes
                // through the same goalObserver as add and update.
                goalService.deleteCurrentGoal(userSession.getXToken(), childId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(goalObserver);
            } else {
                MessageDialog.newInstance(getString(R.string.error),
                        getResources().getString(R.string.connection_error))
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
        }

        @Override
        public void onNeutral(DialogFragment dialogFragment) {

        }
    };

    // Keeps at most two digits after the decimal point
    private TextWatcher priceWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // before is zero only for pure insertions. The setText below re-enters this watcher
            // with before equal to the old length, so that call is skipped here and does not loop.
            if (before < 1) {
                if (charSequence.toString().contains(".")) {
                    if (start > charSequence.toString().indexOf(".")) {
                        if (priceInput.getText().toString().length()
                                > charSequence.toString().indexOf(".") + 3) {
                            priceInput.setText(
                                    charSequence.toString().substring(0,
                                            charSequence.toString().indexOf(".") + 3));
                        }
                        // Moves the cursor to the end after every insertion behind the dot,
                        // including after a truncation.
                        priceInput.setSelection(priceInput.getText().toString().length());
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before the double-tap check, so even an ignored tap closes it.
        CommonUtils.hideKeyboard(v);
        // Ignore clicks that come within a second of the previous one
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }

        lastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.btn_submit:
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnSubmit,
                        null, getActivity());
                // The network check comes before validation, so when offline only the connection
                // error is shown and the form is not checked.
                if (CommonUtils.isNetworkAvailable(getActivity())) {
                    if (validateForm()) {
                        showProgress(true);

                        GoalRequest goalRequest = null;
                        try {

                            // The displayed logo is read back from the image view as a bitmap and
                            // encoded as a data URI. Any exception while encoding it or parsing
                            // the price ends in the catch below, which shows the price message.
                            goalRequest = new GoalRequest(CommonUtils.bitmapToDataUri(
                                    ((BitmapDrawable) logoImage.getDrawable()).getBitmap()),
                                    nameInput.getText().toString(),
                                    Double.parseDouble(priceInput.getText().toString().trim()
                                            .replaceAll(",","")));
                        } catch (Exception nfe) {
                            // On failure the progress dialog is dismissed and no request is sent.
                            showProgress(false);
                            MessageDialog.newInstance(getString(R.string.error), getString(R.string.price_goal_empty))
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                        // goalRequest stays null only when the catch above ran, so nothing is sent
                        // after an error.
                        if (goalRequest != null) {
                            goalService.addGoal(userSession.getXToken(), goalRequest, childId)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(goalObserver);
                        }

                    }
                } else {
                    MessageDialog.newInstance(getString(R.string.error),
                            getResources().getString(R.string.connection_error))
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
                break;
            case R.id.img_logo_goal:
            case R.id.img_edit:
                // Returns early if the fragment is detached and has no fragment manager to open
                // the picker with.
                if (getFragmentManager() == null) {
                    return;
                }

                AddGoalLogoFragment fragment = new AddGoalLogoFragment();
                fragment.setTargetFragment(this, REQ_LOGO_GOAL);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                        R.animator.slide_in_right, R.animator.slide_out_left);
                transaction.add(R.id.home_container, fragment, AddGoalLogoFragment.class.getSimpleName());
                transaction.addToBackStack(AddGoalLogoFragment.class.getSimpleName());
                transaction.commit();

                break;

            case R.id.btn_back:
                // Popping the back stack runs onDestroyView, which also notifies the target
                // fragment.
                getFragmentManager().popBackStack();
                break;
            case R.id.btn_update:
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnUpdate,
                        null, getActivity());
                if (CommonUtils.isNetworkAvailable(getActivity())) {
                    if (validateForm()) {
                        showProgress(true);

                        GoalRequest goalRequest = null;
                        try {
                            // Update requests carry the goal's id. The image is attached with the
                            // "update" action only when a new logo was picked, so an unchanged
                            // logo is not uploaded again.
                            goalRequest = new GoalRequest(goal.getId(),
                                    nameInput.getText().toString(),
                                    Double.parseDouble(priceInput.getText().toString().trim().replaceAll(",","")));

                            if (logoChanged) {
                                goalRequest.setImageAction("update");
                                goalRequest.setImage(CommonUtils.bitmapToDataUri(
                                        ((BitmapDrawable) logoImage.getDrawable()).getBitmap()));
                            }

                        } catch (Exception e) {
                            showProgress(false);
                            MessageDialog.newInstance(getString(R.string.error), getString(R.string.price_goal_empty))
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }

                        if (goalRequest != null) {
                            goalService.updateCurrentGoal(userSession.getXToken(), goalRequest, childId)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(goalObserver);
                        }
                    }
                } else {
                    MessageDialog.newInstance(getString(R.string.error),
                            getResources().getString(R.string.connection_error))
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
                break;

            case R.id.btn_delete:
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnDelete,
                        null, getActivity());
                // Kept in a field so onDestroyView can dismiss it if the view goes away while the
                // dialog is still open.
                deleteDialog = MessageDialog.newInstance(R.string.delete, R.string.delete_goal);
                deleteDialog.setButtonLabels(getString(R.string.no), getString(R.string.yes));
                deleteDialog.setListener(deleteDialogListener);
                deleteDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                break;
        }
    }


    @Override
    public void onStop() {
        // clear() cancels in-flight calls but keeps the container usable after a restart;
        // dispose() in onDestroy is final, and anything added to the container after that is
        // disposed immediately.
        disposables.clear();
        showProgress(false);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        disposables.dispose();
        showProgress(false);
        // Pairs with the registration in onResume; it runs in onDestroy rather than onPause, so a
        // logo result that arrives while the picker covers this screen still gets through.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(logoReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (deleteDialog != null) {
            // dismissAllowingStateLoss avoids the exception a plain dismiss can throw once the
            // activity has already saved its state.
            deleteDialog.dismissAllowingStateLoss();
        }

        super.onDestroyView();

        CommonUtils.hideKeyboard(rootView);
        // Tells the target fragment that this screen closed, passing REQ_LOGO_GOAL and RESULT_OK;
        // a target that handles that code as onActivityResult below does will log its page view
        // again.
        getTargetFragment().onActivityResult(REQ_LOGO_GOAL, Activity.RESULT_OK, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs when a fragment that set this one as its target reports back, such as the logo
        // picker closing, and logs the add/edit page again.
        if (requestCode == REQ_LOGO_GOAL && resultCode == Activity.RESULT_OK) {
            trackScreen();
        }
    }

    /**
     * Page name depends on mode: edit when a goal was passed in, add when goal is null.
     */
    private void trackScreen() {
        if (goal != null) {
            AnalyticsTracker.getInstance().trackPage(PageName.goals_edit_goal,
                    null, getActivity());
        } else {
            AnalyticsTracker.getInstance().trackPage(PageName.goals_add_goal,
                    null, getActivity());
        }
    }

    @Override
    public void onChildSelected(Child selectedChild) {
        // Switching to another child abandons the form: it stores the new id, broadcasts a goal
        // update with the delay flag set to true, and leaves the screen.
        childId = selectedChild.getId();
        Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_GOAL_UPDATES");
        intent.putExtra("com.renretia.smartbuddy.args.ARG_IS_DELAY", true);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        getFragmentManager().popBackStack();
    }
}
