/*
 * Shows a child's allowance amount for each day of the week and lets a parent user change it one
 * day at a time. When the view is built, it first shows any allowance JSON cached in PrefsStore.
 * If the network is up, it then fetches fresh amounts from SmartBuddyApi, saves them to the cache
 * and shows them; for a newly added child it also reloads the child profile. Tapping a day opens
 * AllowanceEditDialog, and the edited amount comes back through onActivityResult to update the
 * labels. Most shared state (account limits, selected child, user profile, bottom-nav visibility)
 * is read from a ChildHubFragment two levels up the parent chain. Requests are held in one
 * CompositeDisposable, which is cleared in onStop and disposed in onDestroy.
 */
package com.renretia.smartbuddy.allowance;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildAwareFragment;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.health.WatchSyncFragment;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.AppConfig;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.child.allowance.AllowanceInfo;
import com.renretia.smartbuddy.model.user.UserProfile;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.analytics.PageName;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Calendar;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Response;

public class AllowanceFragment extends ChildAwareFragment implements View.OnClickListener {

    /**
     * The edit dialog is given this as its target request code; onActivityResult matches it to
     * apply the returned amount to the day labels.
     */
    private static final int REQUEST_CODE_ALLOWANCE_EDIT = 100;
    /**
     * When a result arrives with this code, the bottom nav is shown again, an exclusive-dialog
     * broadcast is sent and this screen is popped.
     */
    private static final int REQUEST_CODE_ALLOWANCE_EDIT_3 = 120;

    private SmartBuddyApi childService;

    private TextView tvMonday;
    private TextView tvTuesday;
    private TextView tvWednesday;
    private TextView tvThursday;
    private TextView tvFriday;
    private TextView tvSaturday;
    private TextView tvSunday;

    /**
     * Refreshed from the selected child's config before each edit attempt; 0 blocks editing and
     * shows an alert instead. It stays at its previous value, initially 0, when the hub or the
     * config cannot be found.
     */
    private int purchaseState;

    private View rootView;

    private CompositeDisposable disposables;

    /**
     * Captured once in onCreate from the hub's account status; when null, the daily-limit text is
     * hidden in onCreateView.
     */
    private AppConfig allowanceSettings;
    private AllowanceEditDialog allowanceDialog;

    private MessageDialog alertDialog;
    /**
     * Can be flipped later by onChildSelected; trackOverview, trackEdit, loadChild and the back
     * handling all branch on it.
     */
    private boolean isNewChild;
    /**
     * Non-zero only when the fragment was created for a newly added child. onChildSelected
     * compares it with the selected child's id, and openChildChecklist sends it in its broadcast.
     */
    private int childId=0;
    private ProgressDialog progressDialog;
    /**
     * Elapsed-realtime timestamp of the last accepted click. It drives the 1000 ms debounce in
     * onClick and is updated only when a click gets through.
     */
    private long lastClickTime = 0;

    /**
     * Re-runs setupDayButtons when the profile-loaded broadcast arrives, so the button setup uses
     * the hub's profile once it exists rather than the null it may have been in onCreateView.
     * Registered only between onResume and onPause.
     */
    private BroadcastReceiver profileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.nets.smartbuddy.actions.ACTION_USER_PROFILE_LOADED")){
                setupDayButtons(rootView);
            }
        }
    };

    public AllowanceFragment() {
        // Required empty public constructor
    }

    /**
     * Builds an instance for an existing child. The new-child flag is not put in the arguments, so
     * getBoolean in onCreate reads its default of false.
     */
    public static AllowanceFragment newInstance(Child child) {
        AllowanceFragment fragment = new AllowanceFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.nets.smartbuddy.args.ARG_CHILD", child);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds an instance for a child that was just added; with isNewChild true, onCreate records
     * the child's id in childId.
     */
    public static AllowanceFragment newInstanceForNewChild(Child child, boolean isNewChild) {
        AllowanceFragment fragment = new AllowanceFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.nets.smartbuddy.args.ARG_CHILD", child);
        args.putBoolean("com.nets.smartbuddy.args.ARG_IS_NEW_CHILD",isNewChild);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read before trackOverview runs, because trackOverview branches on
        // isNewChild.
        if (getArguments() != null) {
            child = getArguments().getParcelable("com.nets.smartbuddy.args.ARG_CHILD");
            isNewChild = getArguments().getBoolean("com.nets.smartbuddy.args.ARG_IS_NEW_CHILD");
            if(isNewChild){
                // The child must be present in the arguments when isNewChild is true, since its id
                // is read here with no null check.
                childId = child.getId();
            }

        }

        childService = ApiClientFactory.createService(SmartBuddyApi.class);
        disposables = new CompositeDisposable();

        // The hub is the grandparent fragment; when it is missing or is a different type,
        // allowanceSettings stays null and no limit is shown.
        if (getParentFragment() != null && getParentFragment().getParentFragment() != null) {
            if (getParentFragment().getParentFragment() instanceof ChildHubFragment) {
                allowanceSettings = ((ChildHubFragment)getParentFragment().getParentFragment()).getAccountStatus();
            }
        }
        trackOverview();
    }


    private void loadPurchaseState() {
        if (getParentFragment() != null && getParentFragment().getParentFragment() != null) {
            if (getParentFragment().getParentFragment() instanceof ChildHubFragment) {
                Child child = ((ChildHubFragment)getParentFragment().getParentFragment()).getSelectedChild();
                if (child != null && child.getConfig() != null) {
                    purchaseState = child.getConfig().getAllowPurchase();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The seven day labels are kept as fields because displayAllowances and onActivityResult
        // both write to them.
        rootView = inflater.inflate(R.layout.fragment_allowance, container, false);

        tvMonday = (TextView)rootView.findViewById(R.id.txt_mon_allowance);
        tvTuesday = (TextView)rootView.findViewById(R.id.txt_tue_allowance);
        tvWednesday = (TextView)rootView.findViewById(R.id.txt_wed_allowance);
        tvThursday = (TextView)rootView.findViewById(R.id.txt_thu_allowance);
        tvFriday = (TextView)rootView.findViewById(R.id.txt_fri_allowance);
        tvSaturday = (TextView)rootView.findViewById(R.id.txt_sat_allowance);
        tvSunday = (TextView)rootView.findViewById(R.id.txt_sun_allowance);

        TextView tvLimit = (TextView)rootView.findViewById(R.id.txt_limit_allowance);
        WebView webView = (WebView)rootView.findViewById(R.id.web_view_allowance_note);
        // A text zoom of 100 keeps the note's HTML at a fixed size whatever the system font scale
        // is.
        webView.getSettings().setTextZoom(100);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.clearCache(true);
        webView.loadUrl("file:///android_asset/allowance_note.html");

        TextView txtTitle = (TextView)rootView.findViewById(R.id.txt_title);
        txtTitle.setText(R.string.allowance);

        // display allowance limit
        if (allowanceSettings != null) {
            // The stored maximum is divided by 100 before formatting; for example, a max of 2550
            // is passed as 25.5, with 2 as the digit argument.
            tvLimit.setVisibility(View.VISIBLE);
            tvLimit.setText(getString(R.string.you_may_set_daily_allowance_limit,
                    CommonUtils.formatNumberWithPrefix("", ((double)allowanceSettings.getAllowanceConfig().getMax() / 100), 2)));
        } else {
            tvLimit.setVisibility(View.GONE);
        }

        // display cached allowances
        if (!TextUtils.isEmpty(PrefsStore.getInstance(getActivity()).getAllowance())) {
            Gson gson = new Gson();
            AllowanceInfo allowanceInfo = gson.fromJson(PrefsStore.getInstance(getActivity()).getAllowance(), AllowanceInfo.class);
            if (allowanceInfo != null) {
                displayAllowances(allowanceInfo);
            }
        }

        // When offline, only an error dialog is shown and any cached values stay on screen.
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            loadAllowances();
            loadChild();
        } else {
            MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
        // Runs even when offline. It may see a null profile at this point, in which case the
        // receiver re-runs it later.
        setupDayButtons(rootView);

        rootView.findViewById(R.id.btn_back).setOnClickListener(this);

        // The bottom nav is hidden here for a new child; the REQUEST_CODE_ALLOWANCE_EDIT_3 branch
        // of onActivityResult shows it again.
        if (isNewChild) {
            // hide bottomNav bar
            if (getParentFragment() != null && getParentFragment().getParentFragment() != null) {
                if (getParentFragment().getParentFragment() instanceof ChildHubFragment) {
                    ((ChildHubFragment)getParentFragment().getParentFragment()).setBottomNavVisible(false);
                }
            }
        }

        // The root view must be focusable and focused, or the key listener below would receive no
        // back-key events.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Only ACTION_UP is handled and consumed. The matching ACTION_DOWN returns
                    // false, so it is not consumed here.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        handleBack();
                        return true;
                    }
                }

                return false;
            }
        });
        return rootView;
    }

    /**
     * First pops this screen, then broadcasts a request to open the checklist for childId. childId
     * is 0 unless the fragment was created for a new child.
     */
    private void openChildChecklist() {
        getActivity().onBackPressed();
        Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_OPEN_CHILD_CHECKLIST");
        intent.putExtra("com.nets.smartbuddy.extras.EXTRA_CHILD_ID", childId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

    }

    /**
     * Both the toolbar back button and the hardware back key come here. A new child goes on to the
     * checklist; otherwise this screen is simply popped.
     */
    private void handleBack() {
        if(isNewChild){
            openChildChecklist();
        }else {
            getActivity().onBackPressed();
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nets.smartbuddy.actions.ACTION_USER_PROFILE_LOADED");
        // Paired with the unregister in onPause, so profile broadcasts are handled only while this
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(profileReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(profileReceiver);
    }

    @Override
    public void onStop() {
        // Open dialogs and the progress dialog are dismissed so none stays showing after the
        // fragment stops.
        dismissDialog(alertDialog, false);
        dismissDialog(allowanceDialog, false);

        showProgress(false);

        // clear() cancels in-flight requests but keeps the container usable, so loads started when
        // the view is created again still register. dispose() in onDestroy makes later additions
        // be disposed at once.
        disposables.clear();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Hides any soft keyboard still attached to the root view before the view is torn down.
        CommonUtils.hideKeyboard(rootView);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public void onChildSelected(Child selected) {
        // Drops the cached JSON so the previous child's amounts are not shown when the view is
        // next created. loadAllowances then fetches using the current child field.
        PrefsStore.getInstance(getActivity()).setAllowance(null);
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            loadAllowances();
        } else {
            if (!isHidden()) {
                MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
        }
        // Only applies when the fragment was created for a new child. For example, with childId
        // 42, selecting child 17 sets the flag false and selecting 42 again sets it true. With
        // childId 0 the flag is left as it is.
        if(selected!=null && childId!=0) {
            if (childId != selected.getId())
                isNewChild = false;
            else
                isNewChild = true;
        }
    }

    @Override
    public void onClick(View view) {
        // Any click within 1000 ms of the last accepted one is dropped, back button included. For
        // example, clicks at 5000, 5600 and 6000 ms: the second is ignored (600 < 1000) and the
        // third is accepted (exactly 1000).
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        // days passed to the edit dialog are indexed from Monday = 0
        switch (view.getId()) {
            case R.id.btn_back:
                handleBack();
                break;
            case R.id.ib_monday:
                editDayAllowance(tvMonday, 0);
                break;
            case R.id.ib_tuesday:
                editDayAllowance(tvTuesday, 1);
                break;
            case R.id.ib_wednesday:
                editDayAllowance(tvWednesday, 2);
                break;
            case R.id.ib_thursday:
                editDayAllowance(tvThursday, 3);
                break;
            case R.id.ib_friday:
                editDayAllowance(tvFriday, 4);
                break;
            case R.id.ib_saturday:
                editDayAllowance(tvSaturday, 5);
                break;
            case R.id.ib_sunday:
                editDayAllowance(tvSunday, 6);
                break;
        }
    }

    private void editDayAllowance(TextView target, int day) {

        // The purchase flag is re-read from the hub each time, so a change made elsewhere to the
        // selected child's config takes effect here.
        loadPurchaseState();
        if (purchaseState == 0) {
            alertDialog = MessageDialog.newInstance(
                    getString(R.string.title_alert),
                    getString(R.string.enable_allow_purchase));
            alertDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
        } else {
            trackEdit();
            // The label's text is parsed as the starting amount. Any text that Double.parseDouble
            // rejects leaves the value at 0.
            double value = 0;
            try {
                value = Double.parseDouble(target.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            // The day index uses the Monday = 0 numbering from onClick, while the result comes
            // back as Calendar day numbers.
            allowanceDialog = AllowanceEditDialog.newInstance(day, value, this.child);
            // Names this fragment as the dialog's target with the request code that
            // onActivityResult matches.
            allowanceDialog.setTargetFragment(AllowanceFragment.this, REQUEST_CODE_ALLOWANCE_EDIT);
            allowanceDialog.show(getFragmentManager(), AllowanceEditDialog.class.getSimpleName());
        }
    }

    private void dismissDialog(DialogFragment fragment, boolean onDestroy) {
        if (!onDestroy && fragment != null) {
            fragment.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_ALLOWANCE_EDIT:
                if (resultCode == Activity.RESULT_OK) {

                    // The amount arrives in display units and is not divided by 100, unlike the
                    // server values in displayAllowances. A missing extra yields -1, which falls
                    // into the zero branch.
                    double value = data.getDoubleExtra("com.nets.smartbuddy.args.ARG_ALLOWANCE_VALUE", -1);
                    // Each entry is parsed as an int and matched against java.util.Calendar
                    // constants, where SUNDAY is 1 and SATURDAY is 7. For example, "2" equals
                    // Calendar.MONDAY and updates tvMonday.
                    String[] onDays = data.getStringArrayExtra("com.nets.smartbuddy.args.ARG_DAYS_WEEK");
                    for (String day : onDays) {
                        try {
                            switch (Integer.parseInt(day)) {
                                case Calendar.SUNDAY:
                                    // Amounts of zero or less are shown as a formatted 0.
                                    if (value > 0) {
                                        tvSunday.setText(CommonUtils.formatNumberWithPrefix("", value, 2));
                                    } else {
                                        tvSunday.setText(CommonUtils.formatNumberWithPrefix("", 0, 2));
                                    }
                                    break;
                                case Calendar.MONDAY:
                                    if (value > 0) {
                                        tvMonday.setText(CommonUtils.formatNumberWithPrefix("", value, 2));
                                    } else {
                                        tvMonday.setText(CommonUtils.formatNumberWithPrefix("", 0, 2));
                                    }
                                    break;
                                case Calendar.TUESDAY:
                                    if (value > 0) {
                                        tvTuesday.setText(CommonUtils.formatNumberWithPrefix("", value, 2));
                                    } else {
                                        tvTuesday.setText(CommonUtils.formatNumberWithPrefix("", 0, 2));
                                    }
                                    break;
                                case Calendar.WEDNESDAY:
                                    if (value > 0) {
                                        tvWednesday.setText(CommonUtils.formatNumberWithPrefix("", value, 2));
                                    } else {
                                        tvWednesday.setText(CommonUtils.formatNumberWithPrefix("", 0, 2));
                                    }
                                    break;
                                case Calendar.THURSDAY:
                                    if (value > 0) {
                                        tvThursday.setText(CommonUtils.formatNumberWithPrefix("", value, 2));
                                    } else {
                                        tvThursday.setText(CommonUtils.formatNumberWithPrefix("", 0, 2));
                                    }
                                    break;
                                case Calendar.FRIDAY:
                                    if (value > 0) {
                                        tvFriday.setText(CommonUtils.formatNumberWithPrefix("", value, 2));
                                    } else {
                                        tvFriday.setText(CommonUtils.formatNumberWithPrefix("", 0, 2));
                                    }
                                    break;
                                case Calendar.SATURDAY:
                                    if (value > 0) {
                                        tvSaturday.setText(CommonUtils.formatNumberWithPrefix("", value, 2));
                                    } else {
                                        tvSaturday.setText(CommonUtils.formatNumberWithPrefix("", 0, 2));
                                    }
                                    break;
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
                break;

            case REQUEST_CODE_ALLOWANCE_EDIT_3:
                // Shows the bottom nav again, which onCreateView hid for a new child. The Intent
                // data is not read in this branch.
                if (getParentFragment() != null && getParentFragment().getParentFragment() != null) {
                    if (getParentFragment().getParentFragment() instanceof ChildHubFragment) {
                        ((ChildHubFragment)getParentFragment().getParentFragment()).setBottomNavVisible(true);
                    }
                }
                Intent dialogIntent = new Intent("com.nets.smartbuddy.actions.ACTION_OPEN_DIALOG_EXCLUSIVE");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(dialogIntent);

                // Pops this screen after the broadcast has been sent.
                getActivity().onBackPressed();
                break;

        }
    }

    /**
     * Reloads the screen's data; the hub calls it when a result comes back to this screen.
     */
    public void reload() {
        loadAllowances();
        // loadChild only makes a request when isNewChild is true, so for an existing child this
        // reloads just the allowances.
        loadChild();
    }

    private void loadAllowances() {
        String xToken = PrefsStore.getInstance(getActivity()).getXToken();
        // Uses the id of the current child field, which loadChild may have replaced with a freshly
        // loaded profile.
        childService.getAllowance(xToken, child.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<AllowanceInfo>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering the subscription lets onStop cancel the request, so no
                        // callback touches the views after the fragment stops.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<AllowanceInfo> response) {
                        // Only an HTTP 200 reply is examined further. The application error code
                        // comes from the headers through ApiError.fromResponse; if that returns
                        // null, nothing is shown or cached.
                        if (response.code() == 200) {
                            ApiError error = ApiError.fromResponse(response.headers());
                            if (error != null) {
                                switch (error.getErrorCode()) {
                                    // On code 0 the body is saved as JSON in PrefsStore, which
                                    // onCreateView reads on its next run, and is then shown.
                                    case 0:
                                        AllowanceInfo allowanceInfo = response.body();
                                        if (allowanceInfo != null) {
                                            Gson gson = new Gson();
                                            String json = gson.toJson(allowanceInfo);
                                            PrefsStore.getInstance(getActivity()).setAllowance(json);
                                            displayAllowances(allowanceInfo);
                                        }
                                        break;
                                    default:
                                        // Error dialogs are suppressed while the fragment is
                                        // hidden; the failure is then dropped without notice.
                                        if (!isHidden()) {
                                            MessageDialog.newInstance(error.getErrorCode(), getString(R.string.error), error.getErrorMessage())
                                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                        }
                                        break;
                                }
                            }
                        } else {
                            if (!isHidden()) {
                                MessageDialog.newInstance(getString(R.string.error), getString(R.string.service_temporarily_unavailable, response.code())).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (!isHidden()) {
                            // The timeout test must come first, because SocketTimeoutException is
                            // itself an IOException and would otherwise fall into the generic
                            // connection-error branch. ConnectException and UnknownHostException
                            // are also IOExceptions, so the final IOException test covers them as
                            // well.
                            if (e instanceof SocketTimeoutException) {
                                MessageDialog.newInstance(9199191, R.string.error, R.string.network_not_available).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            } else if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof IOException) {
                                MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            } else {
                                MessageDialog.newInstance(getString(R.string.error), e.getMessage()).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            }
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void loadChild() {
		// The profile is reloaded only for a newly added child, and only when a token and a child
		// are present.
		if(isNewChild) {
			String xToken = PrefsStore.getInstance(getActivity()).getXToken();
			if (!TextUtils.isEmpty(xToken) && child != null) {
				// The blocking progress dialog is hidden again in both onNext and onError, so it
				// does not stay up on failure.
				showProgress(true);
				childService.getChildProfile(xToken, child.getId())
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Observer<Response<Child>>() {
							@Override
							public void onSubscribe(Disposable d) {
								disposables.add(d);
							}

							@Override
							public void onNext(Response<Child> response) {
								showProgress(false);
								if (response.code() == 200) {
									ApiError error = ApiError.fromResponse(response.headers());
									if (error != null) {
										switch (error.getErrorCode()) {
											case 0:
												Child child = response.body();
												if (child != null) {
													// The local child shadows the field, so the field is
													// set through AllowanceFragment.this. Later edits
													// and allowance loads then use this refreshed child.
													AllowanceFragment.this.child = child;
												}
												break;
											default:
												if (!isHidden()) {
													MessageDialog.newInstance(error.getErrorCode(),
															getString(R.string.error), error.getErrorMessage())
															.show(getFragmentManager(), MessageDialog.class.getSimpleName());
												}
												break;
										}
									}
								} else {
									if (!isHidden()) {
										MessageDialog.newInstance(getString(R.string.error),
												getString(R.string.service_temporarily_unavailable, response.code()))
												.show(getFragmentManager(), MessageDialog.class.getSimpleName());
									}
								}
							}

							@Override
							public void onError(Throwable e) {
								showProgress(false);
								if (!isHidden()) {
									if (e instanceof SocketTimeoutException) {
										MessageDialog.newInstance(9199191, R.string.error, R.string.network_not_available).show(getFragmentManager(), MessageDialog.class.getSimpleName());
									} else if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof IOException) {
										MessageDialog.newInstance(R.string.error, R.string.connection_error)
												.show(getFragmentManager(), MessageDialog.class.getSimpleName());
									} else {
										MessageDialog.newInstance(getString(R.string.error), e.getMessage())
												.show(getFragmentManager(), MessageDialog.class.getSimpleName());
									}
								}
							}

							@Override
							public void onComplete() {

							}
						});
			}
		}
    }
    /**
     * Server amounts are divided by 100 before formatting; for example, a Monday value of 1250 is
     * shown from 12.5 with 2 as the digit argument. Values of zero or less show a formatted 0.
     */
    private void displayAllowances(AllowanceInfo allowances) {

        if (allowances.getSunday() > 0) {
            tvSunday.setText(CommonUtils.formatNumberWithPrefix("", (double)allowances.getSunday() / 100, 2));
        } else {
            tvSunday.setText(CommonUtils.formatNumberWithPrefix("", 0, 2));
        }

        if (allowances.getMonday() > 0) {
            tvMonday.setText(CommonUtils.formatNumberWithPrefix("", (double)allowances.getMonday() / 100, 2));
        } else {
            tvMonday.setText(CommonUtils.formatNumberWithPrefix("", 0, 2));
        }

        if (allowances.getTuesday() > 0) {
            tvTuesday.setText(CommonUtils.formatNumberWithPrefix("", (double)allowances.getTuesday() / 100, 2));
        } else {
            tvTuesday.setText(CommonUtils.formatNumberWithPrefix("", 0, 2));
        }

        if (allowances.getWednesday() > 0) {
            tvWednesday.setText(CommonUtils.formatNumberWithPrefix("", (double)allowances.getWednesday() / 100, 2));
        } else {
            tvWednesday.setText(CommonUtils.formatNumberWithPrefix("", 0, 2));
        }

        if (allowances.getThursday() > 0) {
            tvThursday.setText(CommonUtils.formatNumberWithPrefix("", (double)allowances.getThursday() / 100, 2));
        } else {
            tvThursday.setText(CommonUtils.formatNumberWithPrefix("", 0, 2));
        }

        if (allowances.getFriday() > 0) {
            tvFriday.setText(CommonUtils.formatNumberWithPrefix("", (double)allowances.getFriday() / 100, 2));
        } else {
            tvFriday.setText(CommonUtils.formatNumberWithPrefix("", 0, 2));
        }

        if (allowances.getSaturday() > 0) {
            tvSaturday.setText(CommonUtils.formatNumberWithPrefix("", (double)allowances.getSaturday() / 100, 2));
        } else {
            tvSaturday.setText(CommonUtils.formatNumberWithPrefix("", 0, 2));
        }
    }

    /**
     * Only a profile whose user type is 0 gets working day buttons. A null profile or any other
     * type hides all seven. It is called from onCreateView and again from profileReceiver.
     */
    private void setupDayButtons(View rootView) {
        UserProfile profile = null;
        if (getParentFragment() != null && getParentFragment().getParentFragment() != null) {
            if (getParentFragment().getParentFragment() instanceof ChildHubFragment) {
                profile = ((ChildHubFragment)getParentFragment().getParentFragment()).getUserProfile();
            }
        }
        if (profile != null && profile.getUserType() == 0) {
            rootView.findViewById(R.id.ib_monday).setOnClickListener(this);
            rootView.findViewById(R.id.ib_tuesday).setOnClickListener(this);
            rootView.findViewById(R.id.ib_wednesday).setOnClickListener(this);
            rootView.findViewById(R.id.ib_thursday).setOnClickListener(this);
            rootView.findViewById(R.id.ib_friday).setOnClickListener(this);
            rootView.findViewById(R.id.ib_saturday).setOnClickListener(this);
            rootView.findViewById(R.id.ib_sunday).setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.ib_monday).setVisibility(View.GONE);
            rootView.findViewById(R.id.ib_tuesday).setVisibility(View.GONE);
            rootView.findViewById(R.id.ib_wednesday).setVisibility(View.GONE);
            rootView.findViewById(R.id.ib_thursday).setVisibility(View.GONE);
            rootView.findViewById(R.id.ib_friday).setVisibility(View.GONE);
            rootView.findViewById(R.id.ib_saturday).setVisibility(View.GONE);
            rootView.findViewById(R.id.ib_sunday).setVisibility(View.GONE);
        }
    }

    public void showProgress(boolean show) {
        if (show) {
            // A new dialog is created only when none is showing, so repeated calls while loading
            // do not stack dialogs. It cannot be cancelled, so the user cannot dismiss it while
            // the request runs.
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } else {
            // The reference is cleared after dismiss, so the next show builds a fresh dialog. This
            // makes calling it from onStop harmless when nothing is showing.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }
    /**
     * Runs from onCreate after the arguments are read. New-child and existing-child visits are
     * logged with different source values.
     */
    public void trackOverview(){
        if(isNewChild){

            // skip when the main container of the parent's parent already shows WatchSyncFragment
            if(getParentFragment() != null && getParentFragment().getParentFragment() != null
                    && getParentFragment().getParentFragment().getFragmentManager()!=null &&
            getParentFragment().getParentFragment().getFragmentManager().findFragmentById(R.id.main_container)
                                instanceof  WatchSyncFragment){
                // Returning here logs no overview page at all for this visit.
                return;
            }

            AnalyticsTracker.getInstance()
                    .trackPage(PageName.allowance_overview, PageName.AllowanceSource.ADDED_CHILD_ALLOWANCE.getValue(),getActivity());
        }else{
            AnalyticsTracker.getInstance()
                    .trackPage(PageName.allowance_overview, PageName.AllowanceSource.ALLOWANCE.getValue(),getActivity());
        }
    }
    /**
     * Called only after the purchase check passes, so a blocked edit attempt is not logged. The
     * action value depends on isNewChild.
     */
    private void trackEdit(){
        if(isNewChild){
            AnalyticsTracker.getInstance()
                    .trackPage(PageName.allowance_edit, PageName.AllowanceAction.ADDED_CHILD_SET_ALLOWANCE.getValue(),getActivity());
        }else{
            AnalyticsTracker.getInstance()
                    .trackPage(PageName.allowance_edit, PageName.AllowanceAction.SET_ALLOWANCE.getValue(),getActivity());
        }
    }
}
