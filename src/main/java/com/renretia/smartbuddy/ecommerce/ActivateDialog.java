/*
 * Confirmation dialog shown before opening the online shop. It puts a custom layout with two
 * buttons inside a transparent-backed AlertDialog that back presses and outside taps cannot
 * dismiss. Each accepted click is debounced, logged to analytics, closes the dialog and notifies
 * the optional listener. The positive button then opens the shop page in a custom tab, or shows an
 * install-app error dialog when nothing can handle it.
 */
package com.renretia.smartbuddy.ecommerce;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsIntent.Builder;
import android.view.View;
import android.widget.Button;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.analytics.PageName;

public class ActivateDialog extends DialogFragment implements View.OnClickListener {
  /**
   * Uptime of the last accepted click, compared with SystemClock.elapsedRealtime for debouncing.
   */
  private long lastClickTime = 0;

  private MessageDialog.DialogActionListener listener;

  public void setListener(MessageDialog.DialogActionListener listener) {
    this.listener = listener;
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    View view = getActivity().getLayoutInflater()
        .inflate(R.layout.fragment_ecommerce_alert_dialog, null);

    Button negativeButton = view.findViewById(R.id.btn_negative);
    Button positiveButton = view.findViewById(R.id.btn_positive);

    // Not cancelable, so the dialog closes only through its two buttons.
    setCancelable(false);

    negativeButton.setOnClickListener(this);
    positiveButton.setOnClickListener(this);

    AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view)
        .create();

    // A transparent window background lets the layout's own shape show instead of the default
    // dialog frame.
    if (dialog.getWindow() != null) dialog.getWindow()
        .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    return dialog;
  }

  @Override public void onClick(View v) {
    // Ignore repeated taps within 500 ms
    if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
      return;
    }
    // Updated only for accepted taps. After a tap at 10,000 ms, one at 10,300 ms is dropped and
    // one at 10,600 ms goes through.
    lastClickTime = SystemClock.elapsedRealtime();

    switch (v.getId()) {
      case R.id.btn_negative:
          AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnVisitEcommerceSite_Cancel, null, getActivity());
        dismiss();
        if (listener != null) listener.onNegative(this);
        break;
      case R.id.btn_positive:
          AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnVisitEcommerceSite_Ok, null, getActivity());
        dismiss();
        // The listener is told before the shop page launches. It may be null, as when
        // CommerceFragment shows this dialog without setting one.
        if (listener != null) listener.onPositive(this);
        Builder builder = new Builder();
        try {
          builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
          CustomTabsIntent customTabsIntent = builder.build();
          customTabsIntent.launchUrl(getActivity(), Uri.parse("https://eshoppenow.com"));
        } catch (ActivityNotFoundException e) {
          // No activity can open the URL, so the user is asked to install a suitable app.
          MessageDialog.newInstance(R.string.error, R.string.install_proper_app)
              .show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
        break;
    }
  }
}
