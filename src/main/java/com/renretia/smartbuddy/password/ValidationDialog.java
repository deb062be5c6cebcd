/*
 * Shows a non-cancelable dialog that lists per-rule password outcomes from a results map. The map
 * must be set through setResults before the dialog is shown, because onCreateDialog inflates the
 * layout and calls setupViews, which reads the map once to build the list. onResume then widens
 * the window, and the OK button is the only way to close it.
 */
package com.renretia.smartbuddy.password;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.adapter.RuleAdapter;
import com.renretia.smartbuddy.utils.CommonUtils;

import java.util.HashMap;

public class ValidationDialog extends DialogFragment implements View.OnClickListener{

    /**
     * Starts empty, so setupViews still has a map to read if setResults is never called; the list
     * then shows no rules.
     */
    private HashMap<String, Enum> results = new HashMap<>();

    private View rootView;

    public void setResults(HashMap<String, Enum> results){
        // Keeps the caller's map itself rather than a copy, so the removal in setupViews also
        // changes the map the caller holds.
        this.results = results;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        rootView = LayoutInflater.from(getActivity())
                .inflate(R.layout.fragment_validation_password, null);

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setView(rootView)
                .create();

        if(dialog.getWindow() != null){
            // Replaces the default window background so that only the inflated layout's own
            // background is visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        setupViews();

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set here so Back and taps outside the dialog do not dismiss it.
        setCancelable(false);

        if(getDialog() != null && getDialog().getWindow() != null){
            int width = CommonUtils.getDisplayMetrics(getActivity()).widthPixels;
            // Width becomes the display width reported by CommonUtils, while the height wraps the
            // content.
            getDialog().getWindow().setLayout(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    private void setupViews(){

        // the length rule is shown in the title rather than in the list
        if(results.get("character_key") != null){
            results.remove("character_key");
        }

        TextView txtTitle = (TextView) rootView.findViewById(R.id.txt_title);
        // The 8 and 20 repeat the length bounds checked in PasswordValidator, so changing either
        // side means changing the other.
        txtTitle.setText(getString(R.string.password_validation_title,
                String.valueOf(8),
                String.valueOf(20)));

        RecyclerView rcvList = (RecyclerView) rootView.findViewById(R.id.rcv_check_list);
        rcvList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // RuleAdapter gets the map after the length entry is removed, so it sees at most the four
        // remaining rule keys.
        rcvList.setAdapter(new RuleAdapter(getActivity(), results));

        View btnOk = rootView.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        if(v.getId() == R.id.btn_ok){
            dismiss();
        }
    }
}
