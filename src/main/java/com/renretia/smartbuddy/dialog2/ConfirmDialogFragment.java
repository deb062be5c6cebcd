/*
 * Shows a title, a message and two buttons, and reports the choice to a
 * MessageDialog.DialogActionListener as onNegative or onPositive. Title and message travel in the
 * arguments Bundle, so they are restored when the fragment is recreated. The listener, the delete
 * flag and the button labels are plain fields. setListener and setButtonTexts must run before the
 * view is built, because bindViews reads those fields once. Taps that come less than a second
 * after the previous accepted tap are dropped.
 */
package com.renretia.smartbuddy.dialog2;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.childaccess.MessageDialog;

public class ConfirmDialogFragment extends CallbackDialogFragment implements View.OnClickListener {
    private static final String ARG_TITLE = "com.nets.smartbuddy.args.ARG_TITLE";
    private static final String ARG_MESSAGE = "com.nets.smartbuddy.args.ARG_MESSAGE";

    private String title;
    private String message;

    /**
     * Elapsed-realtime timestamp of the last accepted tap. It starts at 0, so the first tap always
     * passes the one-second check.
     */
    private Long lastClickTime = 0L;
    private String negativeText;
    private String positiveText;

    private MessageDialog.DialogActionListener listener;
    /**
     * Chooses which positive button bindViews shows: btn_delete when true, btn_update when false.
     * Both report onPositive.
     */
    private boolean showDelete = false;

    public static ConfirmDialogFragment newInstance(String title, String message) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString(ARG_TITLE);
            message = getArguments().getString(ARG_MESSAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dialog_confirm, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    /**
     * Runs from onViewCreated after onCreate has read the arguments, so title and message are
     * already set. A null button text keeps the label from the layout.
     */
    private void bindViews(View v) {
        ((TextView) v.findViewById(R.id.txt_title)).setText(title);
        ((TextView) v.findViewById(R.id.txt_message)).setText(message);

        Button negativeButton = (Button) v.findViewById(R.id.btn_negative);
        if (negativeText != null) {
            negativeButton.setText(negativeText);
        }
        negativeButton.setOnClickListener(this);

        Button positiveButton = (Button) v.findViewById(R.id.btn_update);
        positiveButton.setOnClickListener(this);
        Button deleteButton = (Button) v.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(this);

        // Only one of the two positive buttons is visible at a time, and a custom positiveText
        // goes on whichever one is shown.
        if (showDelete) {
            if (positiveText != null) {
                deleteButton.setText(positiveText);
            }
            deleteButton.setVisibility(View.VISIBLE);
            positiveButton.setVisibility(View.GONE);
        } else {
            if (positiveText != null) {
                positiveButton.setText(positiveText);
            }
            deleteButton.setVisibility(View.GONE);
            positiveButton.setVisibility(View.VISIBLE);
        }
    }

    public void setListener(MessageDialog.DialogActionListener listener, boolean showDelete) {
        this.listener = listener;
        this.showDelete = showDelete;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // The width is set in onResume because the dialog window exists by then; this makes
            // the dialog span the screen width while its height follows its content.
            getDialog().getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void setButtonTexts(String negativeText, String positiveText) {
        this.negativeText = negativeText;
        this.positiveText = positiveText;
    }

    @Override
    public void onClick(View v) {
        // Debounce: with an accepted tap at 5000 ms, a tap at 5600 ms (600 < 1000) is ignored and
        // one at 6000 ms is accepted. lastClickTime is updated only for accepted taps.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }

        lastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.btn_negative:
                if (listener != null) {
                    listener.onNegative(this);
                }
                break;
            case R.id.btn_delete:
            // Delete and update are two looks of the same positive action, so both reach
            // onPositive. The listener is not told which one was tapped.
            case R.id.btn_update:
                if (listener != null) {
                    listener.onPositive(this);
                }
                break;
            default:
        }
    }
}
