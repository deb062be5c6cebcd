/*
 * Lets a parent edit a child's allowance amount and apply it to one or more weekdays. newInstance
 * packs the edited day, the current amount and the child into arguments. onCreate reads them back
 * and takes the allowance limits from a ChildHubFragment two parents up. On OK, the entered amount
 * is checked against those limits and connectivity is checked. submitAllowance then sends the
 * amount in cents for every ticked day, running the call on the io scheduler and handling the
 * result on the main thread. On success it broadcasts a refresh, returns the amount and day
 * numbers to the target fragment and dismisses; each failure is tracked and shown in a
 * MessageDialog.
 */
package com.renretia.smartbuddy.allowance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.AppConfig;
import com.renretia.smartbuddy.model.BaseResponse;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.child.allowance.AllowanceInfo;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.DecimalInputFilter;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.analytics.PageName;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Response;

public class AllowanceEditDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Keys shared by newInstance, which writes the arguments, and onCreate, which reads them.
	 */
	private static final String ARG_TAG = "com.nets.smartbuddy.args.ARG_TAG";
	private static final String ARG_AMOUNT = "com.nets.smartbuddy.args.ARG_AMOUNT";
	private static final String ARG_CHILD = "com.nets.smartbuddy.args.ARG_CHILD";

	private SmartBuddyApi allowanceService;
	private CompositeDisposable disposables;
	/**
	 * Allowance in whole units, multiplied by 100 when sent; starts as the passed-in value and is
	 * overwritten by validateInput when OK is pressed.
	 */
	private double amount;
	/**
	 * Index of the day the dialog was opened for; onCreateDialog forces that day's checkbox on.
	 */
	private int tag;
	/**
	 * Day numbers of the ticked boxes, built in submitAllowance and read later by the success
	 * callback when it returns the result.
	 */
	private String[] daysOfWeek;
	/**
	 * Shared by submitAllowance, the observer callbacks and onStop; it is reset to null whenever
	 * it is dismissed.
	 */
	private ProgressDialog progressDialog;

	private EditText edtAllowance;
	private CheckBox sundayCheckBox;
	private CheckBox mondayCheckBox;
	private CheckBox tuesdayCheckBox;
	private CheckBox wednesdayCheckBox;
	private CheckBox thursdayCheckBox;
	private CheckBox fridayCheckBox;
	private CheckBox saturdayCheckBox;
	private TextView descText;
	private Child child;
	/**
	 * Stays null unless the grandparent fragment is a ChildHubFragment; validateInput then skips
	 * every range check.
	 */
	private AppConfig allowanceLimit;


	/**
	 * Values go into the arguments bundle, so they survive when the framework re-creates the
	 * fragment and onCreate runs again.
	 */
	public static AllowanceEditDialog newInstance(int day, double amount, Child child) {
		AllowanceEditDialog fragment = new AllowanceEditDialog();
		Bundle args = new Bundle();
		args.putInt(ARG_TAG, day);
		args.putDouble(ARG_AMOUNT, amount);
		args.putParcelable(ARG_CHILD, child);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The service and disposable container are created before any view exists, so no click can
		// reach submitAllowance without them.
		allowanceService = ApiClientFactory.createService(SmartBuddyApi.class);
		disposables = new CompositeDisposable();

		if (getArguments() != null) {
			tag = getArguments().getInt(ARG_TAG);
			amount = getArguments().getDouble(ARG_AMOUNT);
			child = getArguments().getParcelable(ARG_CHILD);
		}

		// Each level is null-checked because the dialog may be shown without a parent or
		// grandparent fragment.
		if (getParentFragment() != null) {
			if (getParentFragment().getParentFragment() != null) {
				if (getParentFragment().getParentFragment() instanceof ChildHubFragment) {
					allowanceLimit = ((ChildHubFragment) getParentFragment().getParentFragment()).getAccountStatus();
				}
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_allowance_update, null, false);
		edtAllowance = view.findViewById(R.id.edt_allowance);
		sundayCheckBox = view.findViewById(R.id.ckb_sunday);
		mondayCheckBox = view.findViewById(R.id.ckb_monday);
		tuesdayCheckBox = view.findViewById(R.id.ckb_tuesday);
		wednesdayCheckBox = view.findViewById(R.id.ckb_wednesday);
		thursdayCheckBox = view.findViewById(R.id.ckb_thursday);
		fridayCheckBox = view.findViewById(R.id.ckb_friday);
		saturdayCheckBox = view.findViewById(R.id.ckb_saturday);
		descText = view.findViewById(R.id.txt_desc);

		// The filter is set before setText, so the prefilled amount also passes through it.
		edtAllowance.setFilters(new InputFilter[]{new DecimalInputFilter(3, 2)});
		edtAllowance.setText(CommonUtils.formatNumber(amount, 2));
		// Places the cursor after the prefilled amount.
		edtAllowance.setSelection(edtAllowance.getText().length());
		// The description starts from the passed-in amount; amountWatcher keeps it in step while
		// the user types.
		descText.setText(getString(R.string.repeat_allowance_for, CommonUtils.formatNumberWithPrefix("", amount, 2)));

		// The tag is the edited day: 0 = Monday ... 6 = Sunday
		switch (tag) {
			// The edited day is ticked and disabled so it is always included in the submission; a
			// tag outside 0 to 6 leaves all seven boxes ticked only by the user.
			case 0:
				mondayCheckBox.setChecked(true);
				mondayCheckBox.setEnabled(false);
				break;
			case 1:
				tuesdayCheckBox.setChecked(true);
				tuesdayCheckBox.setEnabled(false);
				break;
			case 2:
				wednesdayCheckBox.setChecked(true);
				wednesdayCheckBox.setEnabled(false);
				break;
			case 3:
				thursdayCheckBox.setChecked(true);
				thursdayCheckBox.setEnabled(false);
				break;
			case 4:
				fridayCheckBox.setChecked(true);
				fridayCheckBox.setEnabled(false);
				break;
			case 5:
				saturdayCheckBox.setChecked(true);
				saturdayCheckBox.setEnabled(false);
				break;
			case 6:
				sundayCheckBox.setChecked(true);
				sundayCheckBox.setEnabled(false);
				break;
		}

		// Added after setText, so prefilling the field does not fire the watcher.
		edtAllowance.addTextChangedListener(amountWatcher);

		view.findViewById(R.id.btn_cancel).setOnClickListener(this);
		view.findViewById(R.id.btn_ok).setOnClickListener(this);

		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view).create();
		// Replaces the dialog window's default background so only the inflated layout is drawn.
		if (dialog.getWindow() != null)
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		return dialog;
	}

	@Override
	public void onStop() {
		// Closes the progress window before the dialog stops, and clear cancels any request in
		// flight while leaving the container usable for a later submit.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		disposables.clear();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Unlike clear, dispose makes the container dispose anything added afterwards at once.
		disposables.dispose();
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		CommonUtils.hideKeyboard(view);
		switch (view.getId()) {
			case R.id.btn_cancel:
				AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnEditAllowance_Cancel, null,getActivity());
				dismiss();
				break;
			case R.id.btn_ok:
				AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnEditAllowance_Ok, null,getActivity());
				// validateInput runs first because it also parses the text into the amount field
				// that submitAllowance sends.
				if (validateInput()) {
					if (CommonUtils.isNetworkAvailable(getActivity())) {
						submitAllowance();
					} else {
						trackEditError();
						MessageDialog.newInstance(R.string.error, R.string.connection_error)
								.show(getFragmentManager(), MessageDialog.class.getSimpleName());
					}
				}
				break;
		}
	}

	private void submitAllowance() {
		// A progress dialog that is still showing is reused rather than stacked.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		String token = PrefsStore.getInstance(getActivity()).getXToken();

		// Amounts are sent in cents; days are numbered 1 = Sunday ... 7 = Saturday
		AllowanceInfo allowanceInfo = new AllowanceInfo();
		// Example: opened for Monday (tag 0), with Friday also ticked and 5.50 entered: monday and
		// friday are set to 550.0, days becomes ["2", "6"], and the other days are left unset on
		// AllowanceInfo.
		List<String> days = new ArrayList<>();
		if (sundayCheckBox.isChecked()) {
			allowanceInfo.setSunday((float) (amount * 100f));
			days.add(String.valueOf(1));
		}
		if (mondayCheckBox.isChecked()) {
			allowanceInfo.setMonday((float) (amount * 100f));
			days.add(String.valueOf(2));
		}
		if (tuesdayCheckBox.isChecked()) {
			allowanceInfo.setTuesday((float) (amount * 100f));
			days.add(String.valueOf(3));
		}
		if (wednesdayCheckBox.isChecked()) {
			allowanceInfo.setWednesday((float) (amount * 100f));
			days.add(String.valueOf(4));
		}
		if (thursdayCheckBox.isChecked()) {
			allowanceInfo.setThursday((float) (amount * 100f));
			days.add(String.valueOf(5));
		}
		if (fridayCheckBox.isChecked()) {
			allowanceInfo.setFriday((float) (amount * 100f));
			days.add(String.valueOf(6));
		}
		if (saturdayCheckBox.isChecked()) {
			allowanceInfo.setSaturday((float) (amount * 100f));
			days.add(String.valueOf(7));
		}
		daysOfWeek = new String[days.size()];
		// The pre-sized array lets toArray fill it in place; an empty list yields an empty array.
		daysOfWeek = days.toArray(daysOfWeek);

		// child comes only from the arguments, so newInstance must have been given one.
		allowanceService.updateAllowance(token, child.getId(), allowanceInfo)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
				new Observer<Response<Object>>() {
					@Override
					public void onSubscribe(Disposable disposable) {
						// Registering the subscription lets onStop and onDestroy cancel the call.
						disposables.add(disposable);
					}

					@Override
					public void onNext(Response<Object> response) {
						int httpCode = response.code();
						// Only HTTP 200 bodies are parsed; any other code is shown in the message,
						// and a body that parses to null shows nothing.
						if (httpCode == 200) {
							BaseResponse baseResponse = BaseResponse.parse(response.body());
							if (baseResponse != null) {
								if (baseResponse.getResultCode() == 0) {
									Intent broadcast = new Intent("com.nets.smartbuddy.actions.ACTION_ALLOWANCE_UPDATES");
									// Send broadcast to update latest data
									LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcast);
									Intent data = new Intent();
									data.putExtra("com.nets.smartbuddy.args.ARG_ALLOWANCE_VALUE", amount);
									data.putExtra("com.nets.smartbuddy.args.ARG_DAYS_WEEK", daysOfWeek);
									// Request code 100 reaches whichever fragment the caller set
									// with setTargetFragment; one must be set for this call to
									// succeed.
									getTargetFragment().onActivityResult(100, Activity.RESULT_OK, data);
									dismiss();
								} else {
									trackEditError();
									MessageDialog.newInstance(baseResponse.getResultCode(), getString(R.string.error), baseResponse.getMessage())
											.show(getFragmentManager(), MessageDialog.class.getSimpleName());
								}
							}
						} else {
							trackEditError();
							MessageDialog.newInstance(getString(R.string.error), getString(R.string.service_temporarily_unavailable, httpCode))
									.show(getFragmentManager(), MessageDialog.class.getSimpleName());
						}
					}

					@Override
					public void onError(Throwable e) {
						// onError and onComplete never both fire for one subscription, so the
						// progress dialog must be closed here as well.
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						trackEditError();
						if (!isHidden()) {
							// The timeout check comes first because SocketTimeoutException is
							// itself an IOException and would otherwise fall into the next branch.
							if (e instanceof SocketTimeoutException) {
								MessageDialog.newInstance(9199191, R.string.error, R.string.network_not_available)
										.show(getFragmentManager(), MessageDialog.class.getSimpleName());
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
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
				}
		);
	}

	private TextWatcher amountWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Format amount
			double amount = 0;
			try {
				amount = Double.parseDouble(editable.toString());
			} catch (NumberFormatException ignored) {
			}
			descText.setText(getString(R.string.repeat_allowance_for, CommonUtils.formatNumberWithPrefix("", amount, 2)));
		}
	};

	/**
	 * Returns false for empty input, showing the limits only when they are known. Text that fails
	 * to parse keeps the previous amount. Limits are in cents, as the division by 100 shows: with
	 * min 100 and max 5000, entering 0.50 gives 50, which is below 100, so it is rejected with
	 * "1.00" and "50.00" in the message.
	 */
	private boolean validateInput() {
		String strAllowance = edtAllowance.getText().toString();
		if (TextUtils.isEmpty(strAllowance)) {
			if (allowanceLimit != null && allowanceLimit.getAllowanceConfig() != null) {
				String message = getString(R.string.allowance_limit_validation,
						CommonUtils.formatNumberWithPrefix("", (double) allowanceLimit.getAllowanceConfig().getMin() / 100, 2),
						CommonUtils.formatNumberWithPrefix("", (double) allowanceLimit.getAllowanceConfig().getMax() / 100, 2)
				);
				MessageDialog.newInstance(getString(R.string.error), message)
						.show(getFragmentManager(), MessageDialog.class.getSimpleName());
			}
			return false;
		} else {
			try {
				this.amount = Double.parseDouble(strAllowance);
			} catch (NumberFormatException ignored) {
			}
			if (allowanceLimit != null && allowanceLimit.getAllowanceConfig() != null) {
				if (this.amount * 100 > allowanceLimit.getAllowanceConfig().getMax() ||
						this.amount * 100 < allowanceLimit.getAllowanceConfig().getMin()) {
					String message = getString(R.string.allowance_limit_validation,
							CommonUtils.formatNumberWithPrefix("", (double) allowanceLimit.getAllowanceConfig().getMin() / 100, 2),
							CommonUtils.formatNumberWithPrefix("", (double) allowanceLimit.getAllowanceConfig().getMax() / 100, 2)
					);
					MessageDialog.newInstance(getString(R.string.error), message)
							.show(getFragmentManager(), MessageDialog.class.getSimpleName());
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Called on every failure path: no network, a non-zero result code, a non-200 status and an
	 * error from the call.
	 */
	private void trackEditError(){
		AnalyticsTracker.getInstance().trackPage(PageName.allowance_edit_error, null, getActivity());
	}
}
