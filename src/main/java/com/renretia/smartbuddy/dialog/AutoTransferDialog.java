/*
 * Shows a non-cancelable dialog with a title, a message and two buttons. Each text comes from its
 * string or, when that string is empty, from a resource id. The neutral button closes the dialog
 * and calls the listener's onNeutral. The other button is relabelled and opens a fixed web page in
 * a Custom Tab, with an error message if no app can open it. The view is a custom layout inside an
 * AlertDialog whose window background is transparent.
 */
package com.renretia.smartbuddy.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childaccess.MessageDialog.DialogActionListener;

public class AutoTransferDialog extends DialogFragment implements View.OnClickListener {

    private String title;
    private String message;
    private int titleResId = 0;
    private int messageResId = 0;
    private DialogActionListener listener;
    
    private View dialogView;

    public static AutoTransferDialog newInstance(String title, String message) {
        AutoTransferDialog dialog = new AutoTransferDialog();
        Bundle args = new Bundle();
        args.putString("com.nets.smartbuddy.args.ARG_TITLE", title);
        args.putString("com.nets.smartbuddy.args.ARG_MESSAGE", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString("com.nets.smartbuddy.args.ARG_TITLE");
            message = getArguments().getString("com.nets.smartbuddy.args.ARG_MESSAGE");
            // getInt returns 0 for a missing key. A 0 id leaves the layout's own text in place.
            titleResId = getArguments().getInt("com.nets.smartbuddy.args.ARG_TITLE_RES_ID");
            messageResId = getArguments().getInt("com.nets.smartbuddy.args.ARG_MESSAGE_RES_ID");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Activity activity = getActivity();
        LayoutInflater factory = activity.getLayoutInflater();
        dialogView = factory.inflate(R.layout.fragment_dialog_auto_transfer, null);

        TextView txtTitle = dialogView.findViewById(R.id.txt_title);
        TextView txtMessage = dialogView.findViewById(R.id.txt_message);
        Button btnNeutral = dialogView.findViewById(R.id.btn_neutral);
        Button btnSubmitFB = dialogView.findViewById(R.id.btn_submit_feedback);

        // A non-empty string wins over a resource id; when both are absent, the view keeps its
        // layout text.
        if (!TextUtils.isEmpty(title)) {
            txtTitle.setText(title);
        } else if (titleResId > 0) {
            txtTitle.setText(titleResId);
        }
        if (!TextUtils.isEmpty(message)) {
            txtMessage.setText(message);
        } else if (messageResId > 0) {
            txtMessage.setText(messageResId);
        }

        // The relabelled button is made visible here, so it shows whatever visibility the layout
        // gives it.
        btnSubmitFB.setText(R.string.link_update_account);
        btnSubmitFB.setVisibility(View.VISIBLE);

        // Only the two buttons can close the dialog; the back key and outside touches cannot.
        setCancelable(false);
        btnNeutral.setOnClickListener(this);
        btnSubmitFB.setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setView(dialogView);
        AlertDialog alert = builder.create();
        if (alert.getWindow() != null) {
            // A transparent window lets the custom layout's own background shape show through.
            alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return alert;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_neutral:
                // The dialog is dismissed before the listener runs, and the listener receives this
                // fragment.
                dismiss();
                if (listener != null) {
                    listener.onNeutral(this);
                }
                break;

            case R.id.btn_submit_feedback:
                // The dialog is dismissed before the browser launches, so it is gone even if the
                // launch fails.
                dismiss();

                CustomTabsIntent.Builder tabsBuilder = new CustomTabsIntent.Builder();

                // launchUrl throws ActivityNotFoundException when nothing can open the page. The
                // catch turns that into the install_proper_app message.
                try {
                    CustomTabsIntent tabsIntent = tabsBuilder.build();
                    tabsBuilder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
                    String feedbackURL = "https://www.posb.com.sg/sbcreditingac";
                    tabsIntent.launchUrl(getActivity(), Uri.parse(feedbackURL));
                } catch (ActivityNotFoundException e) {
                    // show dialog
                    MessageDialog.newInstance(R.string.error, R.string.install_proper_app)
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
                break;
        }
    }
}
