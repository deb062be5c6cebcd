/*
 * Shows a notice about a card that cannot be cancelled. The OK button only closes it, and the
 * activate button tells a CardOptionDialog.CardOptionListener before closing. newInstance stores
 * the card type and number as arguments, and onCreate copies them into fields. bindButtons wires
 * both buttons and fills the content text from the number, and onResume sets the window width.
 */
package com.renretia.smartbuddy.dialog.cardupdate;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.dialog.card.CardOptionDialog;
import com.renretia.smartbuddy.dialog2.CallbackDialogFragment;
import com.renretia.smartbuddy.utils.CommonUtils;

public class CardUpdateDialog extends CallbackDialogFragment implements View.OnClickListener {

    private Long lastClickTime = 0L;
    /**
     * Optional; when it is null, the activate button only dismisses the dialog.
     */
    private CardOptionDialog.CardOptionListener listener;
    private String cardNumber, cardType;


    public void setListener(CardOptionDialog.CardOptionListener listener) {
        this.listener = listener;
    }

    public static CardUpdateDialog newInstance(String cardType, String cardNo) {

        Bundle bundle = new Bundle();
        bundle.putString("com.nets.smartbuddy.arg.ARG_CARD_TYPE", cardType);
        bundle.putString("com.nets.smartbuddy.arg.ARG_CARD_NO", cardNo);
        CardUpdateDialog fragment = new CardUpdateDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            cardType = getArguments().getString("com.nets.smartbuddy.arg.ARG_CARD_TYPE");
            // Both keys must match those written in newInstance; a missing key leaves its field
            // null.
            cardNumber = getArguments().getString("com.nets.smartbuddy.arg.ARG_CARD_NO");
        }
    }

    @Override
    public View onCreateView(@Nullable LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {

        return layoutInflater.inflate(R.layout.fragment_dialog_update_smartbuddy, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindButtons(view);
    }

    private void bindButtons(View root) {

        root.findViewById(R.id.btn_ok).setOnClickListener(this);
        root.findViewById(R.id.btn_active_now).setOnClickListener(this);
        // Without a card number the content text from the layout is left as it is.
        if (cardNumber != null) {
            TextView registerText = (TextView) root.findViewById(R.id.txt_content);
            // Every lowercase x is removed and the ends are trimmed before formatting, e.g. "xxxx
            // xxxx 1234" becomes "1234".
            registerText.setText(getString(R.string.block_card_content, cardNumber.replaceAll("x", "").trim()));
        }
    }

    @Override
    public void onClick(View view) {
        // A repeat click within 1000 ms of the last accepted one is dropped and the dialog stays
        // open.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        switch (view.getId()) {
            case R.id.btn_active_now:
                if (listener != null)
                    listener.onActivateClicked();
                break;
        }
        // OK has no case, so it only reaches this dismissal.
        dismissAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back presses and outside touches cannot close the dialog.
        setCancelable(false);
        DisplayMetrics displayMetrics = CommonUtils.getDisplayMetrics(getActivity());
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Width is the screen width minus the horizontal margin dimension; the height wraps
            // the content.
            getDialog().getWindow().setLayout(displayMetrics.widthPixels - getResources().getDimensionPixelOffset(R.dimen.additional_child_dialog_margin_horizontal), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
