/*
 * Drives the allowance card section of a child-aware fragment. After setup supplies a context,
 * root view and checked-change listener, bindViews looks up the widgets, and refreshCards shows
 * one radio option and one container per card the child has, adding an all-cards option when more
 * than one card is visible. The checked radio option is the shared state that every later query
 * reads. getSelectedAmounts, getSelectedColors and isZeroForSelection turn it into chart values,
 * matching colours and an all-zero test, while applyCardFilter turns it into container visibility
 * and then refreshes the spending texts from spendingInfo. Calls must follow setup, then
 * bindViews, before any query.
 */
package com.renretia.smartbuddy.spending.allowance;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.childfragment.ChildAwareFragment;
import com.renretia.smartbuddy.model.ChildCardInfo;
import com.renretia.smartbuddy.model.child.spending.SpendingSummary;
import com.renretia.smartbuddy.model.child.watch.ChartResponse;
import com.renretia.smartbuddy.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no layout of its own here: every widget is looked up from the rootView handed to setup, so
 * the widget fields are only usable after bindViews has run.
 */
public class AllowanceCardView extends ChildAwareFragment {

    private Context context;
    private View rootView;
    private TextView totalAllowanceText;
    private TextView spentText;
    private TextView leftText;
    private ProgressBar progressBar;
    private TextView ccCardSpentText;
    private TextView ezlinkCardSpentText;
    private View verticalLine;
    private RadioGroup optionGroup;
    private RadioButton allCardRadio;
    private RadioButton sbCardRadio;
    private RadioButton ccCardRadio;
    private RadioButton ezlinkCardRadio;
    private LinearLayout sbCardContainer;
    private LinearLayout ccCardContainer;
    private LinearLayout ezCardContainer;
    private LinearLayout otherContainer;
    /**
     * Kept so refreshCards can reattach it after it has changed the selection in code.
     */
    private RadioGroup.OnCheckedChangeListener checkedListener;
    /**
     * Number of card options made visible by the last refreshCards: one for the sb card and one
     * for each qualifying additional card, even when that card's type was already counted.
     */
    private int visibleCardCount = 0;

    //data
    protected SpendingSummary spendingInfo;
    protected ArrayList<ChartResponse.ChartDataItem> cardList;


    /**
     * Must run before bindViews, which reads both rootView and context; it does not touch any
     * widget itself.
     */
    public void setup(Context context, View rootView, RadioGroup.OnCheckedChangeListener checkedListener) {
        this.context = context;
        this.rootView = rootView;
        this.checkedListener = checkedListener;
    }

    /**
     * Caches every widget reference the other methods use, sets the three label texts, and ends
     * with refreshCards so the options match the child as soon as the views exist.
     */
    public void bindViews() {
        totalAllowanceText = (TextView) rootView.findViewById(R.id.txt_total_allowance);
        spentText = (TextView) rootView.findViewById(R.id.txt_spent);
        leftText = (TextView) rootView.findViewById(R.id.txt_left);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_spending_percent);
        ccCardSpentText = (TextView) rootView.findViewById(R.id.txt_cc_card_spent);
        ezlinkCardSpentText = (TextView) rootView.findViewById(R.id.txt_ezlink_card_spent);
        verticalLine = rootView.findViewById(R.id.v_vertical_line);
        optionGroup = (RadioGroup) rootView.findViewById(R.id.rg_options);
        allCardRadio = (RadioButton) rootView.findViewById(R.id.cb_all_card);
        sbCardRadio = (RadioButton) rootView.findViewById(R.id.cb_sb_card);
        ccCardRadio = (RadioButton) rootView.findViewById(R.id.cb_cc_card);
        ezlinkCardRadio = (RadioButton) rootView.findViewById(R.id.cb_ezlink_card);
        sbCardContainer = (LinearLayout) rootView.findViewById(R.id.ll_sb_card_container);
        ccCardContainer = (LinearLayout) rootView.findViewById(R.id.ll_cc_card_container);
        ezCardContainer = (LinearLayout) rootView.findViewById(R.id.ll_ez_card_container);
        otherContainer = (LinearLayout) rootView.findViewById(R.id.ll_other_container);

        TextView sbLabelText = (TextView) rootView.findViewById(R.id.txt_sb_label);
        TextView ccLabelText = (TextView) rootView.findViewById(R.id.txt_cc_label);
        TextView ezLabelText = (TextView) rootView.findViewById(R.id.txt_ez_label);
        // The label resources are read through the stored context, which is why setup must come
        // first.
        sbLabelText.setText(String.format("", context.getString(R.string.sb_card), context.getString(R.string.short_sb_card)));
        ccLabelText.setText(String.format("", context.getString(R.string.cc_card), context.getString(R.string.short_cc_card)));
        ezLabelText.setText(String.format("", context.getString(R.string.ezlink_card), context.getString(R.string.short_ezlink_card)));
        refreshCards();
    }

    /**
     * Rebuilds card visibility from the inherited child and picks the default selection; while
     * child is null it only detaches the listener and changes nothing else.
     */
    public void refreshCards() {
        // Reset so counts from an earlier refresh do not carry into selectDefaultOption.
        visibleCardCount = 0;

        // Detached so the setChecked calls in selectDefaultOption do not reach checkedListener
        // while the options are still being rearranged.
        optionGroup.setOnCheckedChangeListener(null);

        if (child != null) {
            // The sb option depends only on getMaskedPan returning a non-empty value.
            if (child.getMaskedPan() != null && !child.getMaskedPan().isEmpty()) {
                sbCardRadio.setVisibility(View.VISIBLE);
                sbCardContainer.setVisibility(View.VISIBLE);
                visibleCardCount++;
            } else {
                sbCardRadio.setVisibility(View.GONE);
                sbCardContainer.setVisibility(View.GONE);
            }
            // Both extra card options are hidden first, so a card dropped since the last refresh
            // does not stay visible; the loop below re-shows those still present.
            updateEzCard(null);
            updateCcCard(null);
            ArrayList<ChildCardInfo> childCards = child.getAdditionalCards();
            if (childCards != null && childCards.size() > 0) {
                // Cards are handled in list order, so when two cards share a type the later one
                // decides visibility, while each qualifying one still increments visibleCardCount;
                // other card types are ignored.
                for (ChildCardInfo card : childCards) {
                    if ("EZLINK".equals(card.getCardType())) {
                        updateEzCard(card);
                    } else if ("CONCESSION".equals(card.getCardType())) {
                        updateCcCard(card);
                    }
                }
            }
            // Runs after all counting because its choice between the all-cards option and a single
            // card depends on the final visibleCardCount.
            selectDefaultOption();
            updateVerticalLine(null);
            // Replaces whatever updateCcCard left on otherContainer with the child's own
            // active-additional-card flag.
            updateOtherContainer(null);

            // Reattached only after the default is chosen, so the listener reacts to user changes
            // and not to the initial selection.
            optionGroup.setOnCheckedChangeListener(checkedListener);
        }
    }

    /**
     * Null means derive from the child, showing the line only when it has the sb card and other
     * cards; true or false force the line on or off.
     */
    private void updateVerticalLine(Boolean visible) {
        if (visible == null) {
            if (child.hasSbAndOtherCards()) {
                verticalLine.setVisibility(View.VISIBLE);
            } else {
                verticalLine.setVisibility(View.GONE);
            }
        } else if (visible) {
            verticalLine.setVisibility(View.VISIBLE);
        } else {
            verticalLine.setVisibility(View.GONE);
        }
    }

    /**
     * Same three-way rule as updateVerticalLine, but the derived case uses the child's
     * active-additional-card flag.
     */
    private void updateOtherContainer(Boolean visible) {
        if (visible == null) {
            if (child.hasActiveAdditionalCard()) {
                otherContainer.setVisibility(View.VISIBLE);
            } else {
                otherContainer.setVisibility(View.GONE);
            }
        } else if (visible) {
            otherContainer.setVisibility(View.VISIBLE);
        } else {
            otherContainer.setVisibility(View.GONE);
        }
    }

    /**
     * A card qualifies only if it exists and has a non-empty display number; null is used to reset
     * the option to hidden. Unlike updateEzCard, a qualifying concession card also reveals
     * otherContainer.
     */
    private void updateCcCard(ChildCardInfo card) {
        if (card != null && card.getDisplayNumber() != null && !card.getDisplayNumber().isEmpty()) {
            ccCardRadio.setVisibility(View.VISIBLE);
            ccCardContainer.setVisibility(View.VISIBLE);
            otherContainer.setVisibility(View.VISIBLE);
            visibleCardCount++;
        } else {
            ccCardRadio.setVisibility(View.GONE);
            ccCardContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the EZLINK option and its container for a card with a non-empty display number,
     * otherwise hides both; refreshCards passes null to reset them.
     */
    private void updateEzCard(ChildCardInfo card) {
        if (card != null && card.getDisplayNumber() != null && !card.getDisplayNumber().isEmpty()) {
            ezlinkCardRadio.setVisibility(View.VISIBLE);
            ezCardContainer.setVisibility(View.VISIBLE);
            visibleCardCount++;
        } else {
            ezlinkCardRadio.setVisibility(View.GONE);
            ezCardContainer.setVisibility(View.GONE);
        }
    }

    /**
     * With two or more visible cards the all-cards option is shown and checked. Otherwise it is
     * hidden and the first visible radio button in group order is checked, so with only the sb
     * card visible the sb option is checked. With no visible card nothing new is checked.
     */
    private void selectDefaultOption() {
        if (visibleCardCount > 1) {
            allCardRadio.setVisibility(View.VISIBLE);
            allCardRadio.setChecked(true);
        } else {
            allCardRadio.setVisibility(View.GONE);
            if (optionGroup.getChildCount() > 0) {
                for (int i = 0; i < optionGroup.getChildCount(); i++) {
                    if (optionGroup.getChildAt(i) instanceof RadioButton && optionGroup.getChildAt(i).getVisibility() == View.VISIBLE) {
                        ((RadioButton) optionGroup.getChildAt(i)).setChecked(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * All cards derives the line from the child and any single card hides it; with nothing checked
     * the id is -1, no case matches, and the line is left as it was.
     */
    void onOptionChecked(RadioGroup radioGroup) {
        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.cb_all_card:
                updateVerticalLine(null);
                break;
            case R.id.cb_cc_card:
            case R.id.cb_ezlink_card:
            case R.id.cb_sb_card:
                updateVerticalLine(false);
                break;

        }
    }

    /**
     * All cards derives otherContainer from the child, the concession or EZLINK option forces it
     * visible, and the sb option hides it.
     */
    void onContainerOptionChecked(RadioGroup radioGroup) {
        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.cb_all_card:
                updateOtherContainer(null);
                break;
            case R.id.cb_cc_card:
            case R.id.cb_ezlink_card:
                updateOtherContainer(true);
                break;
            case R.id.cb_sb_card:
                updateOtherContainer(false);
                break;

        }
    }

    /**
     * Reads the checked visible option. All cards delegates to getAmountsExceptAll, a single card
     * yields a one-element array, and no checked visible option yields an empty array; since a
     * RadioGroup allows one checked button, at most one value is added here.
     */
    public float[] getSelectedAmounts(ChartResponse.ChartDataItem data) {
        ArrayList<Float> values = new ArrayList<>();
        if (optionGroup.getChildCount() > 0) {
            for (int i = 0; i < optionGroup.getChildCount(); i++) {
                if (optionGroup.getChildAt(i) instanceof RadioButton && optionGroup.getChildAt(i).getVisibility() == View.VISIBLE) {
                    RadioButton optionButton = (RadioButton) optionGroup.getChildAt(i);
                    if (optionButton.isChecked()) {
                        switch (optionGroup.getChildAt(i).getId()) {
                            case R.id.cb_all_card:
                                return getAmountsExceptAll(data);
                            case R.id.cb_cc_card:
                                // Only index 0 of each series is used, divided by 100, so a
                                // concession series of [1250] gives 12.5. A null or empty series
                                // still adds 0, keeping the array the same length as the colour
                                // list.
                                if (data.getConcessionCard() != null && data.getConcessionCard().length > 0) {
                                    values.add(data.getConcessionCard()[0] / 100.0f);
                                } else {
                                    values.add(0f);
                                }
                                break;
                            case R.id.cb_ezlink_card:
                                if (data.getEzlink() != null && data.getEzlink().length > 0) {
                                    values.add(data.getEzlink()[0] / 100.0f);
                                } else {
                                    values.add(0f);
                                }
                                break;
                            case R.id.cb_sb_card:
                                if (data.getValues() != null && data.getValues().length > 0) {
                                    values.add(data.getValues()[0] / 100.0f);
                                } else {
                                    values.add(0f);
                                }
                                break;
                        }
                    }
                }
            }
        }
        // Unboxed into a primitive array for the caller.
        float[] results = new float[values.size()];
        for (int i = 0; i < results.length; i++) {
            results[i] = values.get(i);
        }
        return results;
    }

    /**
     * Starts at child index 1, which assumes the all-cards button is the group's first child. Each
     * visible card button adds one value in group order whether checked or not; with the sb button
     * before the EZLINK one and series [500] and [250], the result is {5.0, 2.5}.
     */
    public float[] getAmountsExceptAll(ChartResponse.ChartDataItem data) {
        ArrayList<Float> values = new ArrayList<>();
        // With fewer than two children there is nothing after the all-cards slot, so an empty
        // array is returned.
        if (optionGroup.getChildCount() > 1) {
            for (int i = 1; i < optionGroup.getChildCount(); i++) {
                if (optionGroup.getChildAt(i) instanceof RadioButton && optionGroup.getChildAt(i).getVisibility() == View.VISIBLE) {
                    switch (optionGroup.getChildAt(i).getId()) {
                        case R.id.cb_cc_card:
                            if (data.getConcessionCard() != null && data.getConcessionCard().length > 0) {
                                values.add(data.getConcessionCard()[0] / 100.0f);
                            } else {
                                values.add(0f);
                            }
                            break;
                        case R.id.cb_ezlink_card:
                            if (data.getEzlink() != null && data.getEzlink().length > 0) {
                                values.add(data.getEzlink()[0] / 100.0f);
                            } else {
                                values.add(0f);
                            }
                            break;
                        case R.id.cb_sb_card:
                            if (data.getValues() != null && data.getValues().length > 0) {
                                values.add(data.getValues()[0] / 100.0f);
                            } else {
                                values.add(0f);
                            }
                            break;
                    }
                }
            }
        }
        float[] results = new float[values.size()];
        for (int i = 0; i < results.length; i++) {
            results[i] = values.get(i);
        }
        return results;
    }

    /**
     * Plain running total over the array; an empty array gives 0.
     */
    public float sumAmounts(float[] values) {
        float result = 0.0f;
        for (int i = 0; i < values.length; i++) {
            result += values[i];
        }
        return result;
    }

    /**
     * Mirrors getSelectedAmounts with the same traversal and visibility checks, so each colour
     * sits at the same index as the amount it belongs to. Colours are resolved through the hosting
     * activity, not the stored context.
     */
    public ArrayList<Integer> getSelectedColors() {
        ArrayList<Integer> values = new ArrayList<>();
        if (optionGroup.getChildCount() > 0) {
            for (int i = 0; i < optionGroup.getChildCount(); i++) {
                if (optionGroup.getChildAt(i) instanceof RadioButton && optionGroup.getChildAt(i).getVisibility() == View.VISIBLE) {
                    RadioButton optionButton = (RadioButton) optionGroup.getChildAt(i);
                    if (optionButton.isChecked()) {
                        switch (optionGroup.getChildAt(i).getId()) {
                            case R.id.cb_all_card:
                                return getColorsExceptAll();
                            case R.id.cb_cc_card:
                                values.add(ContextCompat.getColor(getActivity(), R.color.yellow_color_1));
                                break;
                            case R.id.cb_ezlink_card:
                                values.add(ContextCompat.getColor(getActivity(), R.color.green_color));
                                break;
                            case R.id.cb_sb_card:
                                values.add(ContextCompat.getColor(getActivity(), R.color.mid_blue_color));
                                break;
                        }
                    }
                }
            }
        }
        return values;
    }

    /**
     * Counterpart of getAmountsExceptAll, with the same start at index 1 and the same visibility
     * filter, so colours and amounts stay aligned.
     */
    public ArrayList<Integer> getColorsExceptAll() {
        ArrayList<Integer> values = new ArrayList<>();
        if (optionGroup.getChildCount() > 1) {
            for (int i = 1; i < optionGroup.getChildCount(); i++) {
                if (optionGroup.getChildAt(i) instanceof RadioButton && optionGroup.getChildAt(i).getVisibility() == View.VISIBLE) {

                    switch (optionGroup.getChildAt(i).getId()) {
                        case R.id.cb_cc_card:
                            values.add(ContextCompat.getColor(getActivity(), R.color.yellow_color_1));
                            break;
                        case R.id.cb_ezlink_card:
                            values.add(ContextCompat.getColor(getActivity(), R.color.green_color));
                            break;
                        case R.id.cb_sb_card:
                            values.add(ContextCompat.getColor(getActivity(), R.color.mid_blue_color));
                            break;
                    }

                }
            }
        }
        return values;
    }

    /**
     * Turns the checked option into per-card flags and asks isAllZero whether every selected
     * series has no positive value; all cards delegates to isZeroExceptAll. With nothing checked
     * every flag stays false and the result is true.
     */
    public boolean isZeroForSelection(List<ChartResponse.ChartDataItem> data) {
        boolean isCardSB = false;
        boolean isCardCC = false;
        boolean isCardEZ = false;
        if (optionGroup.getChildCount() > 0) {
            for (int i = 0; i < optionGroup.getChildCount(); i++) {
                if (optionGroup.getChildAt(i) instanceof RadioButton && optionGroup.getChildAt(i).getVisibility() == View.VISIBLE) {
                    RadioButton optionButton = (RadioButton) optionGroup.getChildAt(i);
                    if (optionButton.isChecked()) {
                        switch (optionGroup.getChildAt(i).getId()) {
                            case R.id.cb_all_card:
                                return isZeroExceptAll(data);
                            case R.id.cb_cc_card:
                                isCardCC = true;
                                break;
                            case R.id.cb_ezlink_card:
                                isCardEZ = true;
                                break;
                            case R.id.cb_sb_card:
                                isCardSB = true;
                                break;
                        }
                    }
                }
            }
        }
        return isAllZero(data, isCardSB, isCardCC, isCardEZ);
    }

    /**
     * Flags every visible card button after the first child, whichever is checked, and then runs
     * the same zero test.
     */
    public boolean isZeroExceptAll(List<ChartResponse.ChartDataItem> data) {
        boolean isCardCC = false;
        boolean isCardEZ = false;
        boolean isCardSB = false;
        if (optionGroup.getChildCount() > 1) {
            for (int i = 1; i < optionGroup.getChildCount(); i++) {
                if (optionGroup.getChildAt(i) instanceof RadioButton && optionGroup.getChildAt(i).getVisibility() == View.VISIBLE) {
                    switch (optionGroup.getChildAt(i).getId()) {
                        case R.id.cb_cc_card:
                            isCardCC = true;
                            break;
                        case R.id.cb_ezlink_card:
                            isCardEZ = true;
                            break;
                        case R.id.cb_sb_card:
                            isCardSB = true;
                            break;
                    }
                }
            }
        }
        return isAllZero(data, isCardSB, isCardCC, isCardEZ);
    }

    /**
     * Returns false at the first positive entry in any flagged series of any non-null item,
     * checking every index rather than just the first. An empty list, null items and null or empty
     * series all leave the result true; a flagged EZLINK series of [0, 0, 300] returns false.
     */
    private boolean isAllZero(List<ChartResponse.ChartDataItem> data, Boolean isCardSB, Boolean isCardCC, Boolean isCardEZ) {
        for (int i = 0; i < data.size(); i++) {
            ChartResponse.ChartDataItem item = data.get(i);
            if (item != null) {
                if (isCardSB && item.getValues() != null && item.getValues().length > 0) {
                    for (int j = 0; j < item.getValues().length; j++) {
                        if (item.getValues()[j] > 0) {
                            return false;
                        }
                    }
                }

                if (isCardCC && item.getConcessionCard() != null && item.getConcessionCard().length > 0) {
                    for (int j = 0; j < item.getConcessionCard().length; j++) {
                        if (item.getConcessionCard()[j] > 0) {
                            return false;
                        }
                    }
                }

                if (isCardEZ && item.getEzlink() != null && item.getEzlink().length > 0) {
                    for (int j = 0; j < item.getEzlink().length; j++) {
                        if (item.getEzlink()[j] > 0) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    //------------------
    //---SPENDING UI---
    //------------------
    protected void updateSpendingTexts() {
        // Fills only the texts of containers that are currently visible, so visibility must be
        // settled first. Amounts are divided by 100, and a zero or negative result is shown as 0.
        if (spendingInfo != null) {
            if (sbCardContainer.getVisibility() == View.VISIBLE) {
                float spentSBCard = spendingInfo.getSpentAmount() / 100.0f;
                if (spentSBCard > 0.0f) {
                    spentText.setText(CommonUtils.formatNumberWithPrefix("", spentSBCard, 2));
                } else {
                    spentText.setText(CommonUtils.formatNumberWithPrefix("", 0.0d, 2));
                }
                // Remaining is allowance minus spent, floored at 0 for display: an allowance of
                // 10000 with 12500 spent gives -25.0, which is shown as 0.
                float leftSBCard = (spendingInfo.getTotalAllowance() - spendingInfo.getSpentAmount()) / 100.0f;
                if (leftSBCard > 0) {
                    leftText.setText(CommonUtils.formatNumberWithPrefix("", leftSBCard, 2));
                } else {
                    leftText.setText(CommonUtils.formatNumberWithPrefix("", 0.0d, 2));
                }
                float allowanceValue = spendingInfo.getTotalAllowance() / 100.0f;
                if (allowanceValue > 0) {
                    totalAllowanceText.setText(CommonUtils.formatNumberWithPrefix("", allowanceValue, 2));
                } else {
                    totalAllowanceText.setText(CommonUtils.formatNumberWithPrefix("", 0.0d, 2));
                }
                // A max of 10000 gives the bar a resolution of a hundredth of a percent. For
                // example, 2500 spent of an allowance of 10000 gives progress 2500, a quarter of
                // the bar; overspending gives a value above the max, which the bar clamps.
                progressBar.setMax(10000);
                int progress = Math.round(spendingInfo.getSpentAmount() * 10000.0f / spendingInfo.getTotalAllowance());

                // Animates from 0 on every call, over 20 ms with a decelerating curve.
                ObjectAnimator progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, progress);
                progressAnimator.setDuration(20);
                progressAnimator.setInterpolator(new DecelerateInterpolator());
                progressAnimator.start();
            }
            // The cc and EZLINK containers show only a spent figure, with the same floor at 0.
            if (ccCardContainer.getVisibility() == View.VISIBLE) {
                float ccCardValue = spendingInfo.getCcSpentAmount() / 100.0f;
                if (ccCardValue > 0.0f) {
                    ccCardSpentText.setText(CommonUtils.formatNumberWithPrefix("", ccCardValue, 2));
                } else {
                    ccCardSpentText.setText(CommonUtils.formatNumberWithPrefix("", 0.0d, 2));
                }
            }
            if (ezCardContainer.getVisibility() == View.VISIBLE) {
                float ezlinkCardValue = spendingInfo.getEzSpentAmount() / 100.0f;
                if (ezlinkCardValue > 0.0f) {
                    ezlinkCardSpentText.setText(CommonUtils.formatNumberWithPrefix("", ezlinkCardValue, 2));
                } else {
                    ezlinkCardSpentText.setText(CommonUtils.formatNumberWithPrefix("", 0.0d, 2));
                }
            }
        }
    }

    /**
     * Hides all three card containers, then re-shows the ones matching the checked option and
     * refreshes the texts. otherContainer is only ever turned on here, never off.
     */
    public void applyCardFilter() {

        sbCardContainer.setVisibility(View.GONE);
        ccCardContainer.setVisibility(View.GONE);
        ezCardContainer.setVisibility(View.GONE);
        if (optionGroup.getChildCount() > 0) {
            for (int i = 0; i < optionGroup.getChildCount(); i++) {
                if (optionGroup.getChildAt(i) instanceof RadioButton && optionGroup.getChildAt(i).getVisibility() == View.VISIBLE) {
                    RadioButton optionButton = (RadioButton) optionGroup.getChildAt(i);
                    if (optionButton.isChecked()) {
                        switch (optionGroup.getChildAt(i).getId()) {
                            case R.id.cb_all_card:
                                showCardsExceptAll();
                                // Returns early because showCardsExceptAll refreshes the texts
                                // itself.
                                return;
                            case R.id.cb_cc_card:
                                ccCardContainer.setVisibility(View.VISIBLE);
                                otherContainer.setVisibility(View.VISIBLE);
                                break;
                            case R.id.cb_ezlink_card:
                                ezCardContainer.setVisibility(View.VISIBLE);
                                otherContainer.setVisibility(View.VISIBLE);
                                break;
                            case R.id.cb_sb_card:
                                sbCardContainer.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                }
            }
            // Runs only after visibility is settled, since updateSpendingTexts writes only to
            // visible containers.
            updateSpendingTexts();
        }

    }

    /**
     * Shows the container of every visible card button after the group's first child, following
     * the same order and filter as getAmountsExceptAll.
     */
    private void showCardsExceptAll() {
        if (optionGroup.getChildCount() > 1) {
            for (int i = 1; i < optionGroup.getChildCount(); i++) {
                if (optionGroup.getChildAt(i) instanceof RadioButton && optionGroup.getChildAt(i).getVisibility() == View.VISIBLE) {

                    switch (optionGroup.getChildAt(i).getId()) {
                        case R.id.cb_cc_card:
                            ccCardContainer.setVisibility(View.VISIBLE);
                            otherContainer.setVisibility(View.VISIBLE);
                            break;
                        case R.id.cb_ezlink_card:
                            ezCardContainer.setVisibility(View.VISIBLE);
                            otherContainer.setVisibility(View.VISIBLE);
                            break;
                        case R.id.cb_sb_card:
                            sbCardContainer.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }
            updateSpendingTexts();
        }
    }

    /**
     * All cards returns the child's own label string. Otherwise each checked visible card's type
     * name is appended with a trailing comma, trimmed at the end, so a checked sb option gives
     * "SBCard," and then "SBCard"; with nothing checked the result is empty.
     */
    public String getSelectedCardTypes() {
        String cardTypes = "";
        if (allCardRadio.getVisibility() == View.VISIBLE && allCardRadio.isChecked()) {
            return child.getCardTypeLabels(true);
        }
        if (sbCardRadio.getVisibility() == View.VISIBLE && sbCardRadio.isChecked()) {
            cardTypes += "SBCard,";
        }
        if (ccCardRadio.getVisibility() == View.VISIBLE && ccCardRadio.isChecked()) {
            cardTypes += "CONCESSION,";
        }
        if (ezlinkCardRadio.getVisibility() == View.VISIBLE && ezlinkCardRadio.isChecked()) {
            cardTypes += "EZLINK,";
        }

        if (cardTypes.endsWith(",")) {
            cardTypes = cardTypes.substring(0, cardTypes.length() - 1);
        }

        return cardTypes;
    }
}
