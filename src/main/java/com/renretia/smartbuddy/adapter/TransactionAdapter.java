/*
 * Renders spending history as a list of transaction cards, each with its own nested list of
 * purchased items. bindTransaction formats the date and time and styles the card-type badge
 * through applyCardStyle. It then picks the item lines and sets the time and amount text for one
 * of three cases: reversal, emergency spending or a normal purchase. Each bind creates a fresh
 * inner ItemAdapter and attaches it to the row's nested RecyclerView. The adapter's reversal flag
 * is set before it is attached, so the inner rows can mirror each line with a negated copy.
 * Amounts are divided by 100 and shown with two decimals.
 */
package com.renretia.smartbuddy.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.child.spending.SpendingHistoryResponse.SpendingItem;
import com.renretia.smartbuddy.model.child.spending.SpendingHistoryResponse.SpendingTransaction;
import com.renretia.smartbuddy.utils.CommonUtils;

import java.util.ArrayList;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {

    private Context context;
    private ArrayList<SpendingTransaction> transactions;

    @Override
    public void onBindViewHolder(TransactionAdapter.TransactionViewHolder viewHolder, int position) {
        bindTransaction((TransactionAdapter.TransactionViewHolder)viewHolder, position);
    }

    @Override
    public TransactionAdapter.TransactionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createTransactionHolder(viewGroup, viewType);
    }

    public class TransactionViewHolder extends RecyclerView.ViewHolder {

        private TextView timeText;
        private TextView storeNameText;
        private TextView amountText;
        private TextView cardTypeText;
        private TextView limitExceededText;
        private RecyclerView itemList;

        public TransactionViewHolder(View view) {
            super(view);
            timeText = (TextView) view.findViewById(R.id.txt_time);
            storeNameText = (TextView) view.findViewById(R.id.txt_name_store);
            amountText = (TextView) view.findViewById(R.id.txt_amount);
            cardTypeText = (TextView) view.findViewById(R.id.txt_card_type);
            limitExceededText = (TextView) view.findViewById(R.id.txt_limit_exceeded_label);
            itemList = (RecyclerView) view.findViewById(R.id.rcv_list_item);
            // Each row's nested list gets its layout manager once, here, so bindTransaction only
            // needs to swap the adapter. This uses the outer adapter's context field, which the
            // constructor sets.
            itemList.setLayoutManager(new LinearLayoutManager(context));
        }

    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;
        private TextView priceText;
        private LinearLayout reversalContainer;
        private TextView reversalNameText;
        private TextView reversalPriceText;

        public ItemViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.txt_name);
            priceText = (TextView) view.findViewById(R.id.txt_price);
            reversalContainer = (LinearLayout) view.findViewById(R.id.ll_container_reversal);
            reversalNameText = (TextView) view.findViewById(R.id.txt_name_reversal);
            reversalPriceText = (TextView) view.findViewById(R.id.txt_price_reversal);
        }

    }

    /**
     * One row per SpendingItem of a single transaction. When showReversal is set, each row also
     * shows a second line with the same name and the price prefixed by a minus sign.
     */
    public class ItemAdapter extends RecyclerView.Adapter<TransactionAdapter.ItemViewHolder> {

        private ArrayList<SpendingItem> items;
        private boolean showReversal;

        @Override
        public void onBindViewHolder(TransactionAdapter.ItemViewHolder viewHolder, int position) {
            bindItem((TransactionAdapter.ItemViewHolder)viewHolder, position);
        }

        @Override
        public TransactionAdapter.ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createItemHolder(viewGroup, viewType);
        }

        public ItemAdapter(ArrayList<SpendingItem> items) {
            this.items = items;
        }

        /**
         * The flag is read at bind time, so it has to be set before the adapter is attached to the
         * list.
         */
        public void setShowReversal(boolean show) {
            this.showReversal = show;
        }

        public TransactionAdapter.ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_inner_item, parent, false);
            return new TransactionAdapter.ItemViewHolder(view);
        }

        /**
         * A quantity above 1 is put directly in front of the name with no separator, so quantity 2
         * and the name Bun give 2Bun. The price is divided by 100 and formatted to two decimals;
         * for example, 250 is passed as 2.5.
         */
        public void bindItem(TransactionAdapter.ItemViewHolder viewHolder, int position) {

            String name = items.get(position).getName();
            if (items.get(position).getPivot() != null && items.get(position).getPivot().getQuantity() > 1) {
                name = String.valueOf(items.get(position).getPivot().getQuantity() + "" + name);
            }
            String price = CommonUtils.formatNumberWithPrefix("",
                    items.get(position).getPrice() / 100.0F, 2);

            viewHolder.nameText.setText(name);
            viewHolder.priceText.setText(price);

            if (showReversal) {
                viewHolder.reversalContainer.setVisibility(View.VISIBLE);
                viewHolder.reversalNameText.setText(name);
                viewHolder.reversalPriceText.setText(String.valueOf("-" + price));
            } else {
                // The reversal line is hidden explicitly because a recycled holder may still show
                // it from an earlier bind.
                viewHolder.reversalContainer.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    public TransactionAdapter(Context context, ArrayList<SpendingTransaction> transactions) {
        this.context = context;
        this.transactions = transactions;
    }

    public TransactionAdapter.TransactionViewHolder createTransactionHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_item, parent, false);
        return new TransactionAdapter.TransactionViewHolder(view);
    }

    public void bindTransaction(TransactionAdapter.TransactionViewHolder viewHolder, int position) {

        SpendingTransaction transaction = transactions.get(position);

        // The date part ends in a space so the time can be appended straight after it. The time is
        // lowercased so the am/pm marker reads in lower case, giving text such as 05 Mar 02:30pm.
        String date = CommonUtils.reformatDate("yyyy-MM-dd", "dd MMM ", transaction.getTranDate());
        date += CommonUtils.reformatDate("", "hh:mmaa", transaction.getTranTime()).toLowerCase();
        ItemAdapter adapter;

        applyCardStyle(viewHolder, transaction);

        // An isInSchool value of 0 has no item breakdown to show. A single line is built from the
        // out-of-school label, the value 1 and the full transaction amount, and the merchant name
        // is shown instead of the store name.
        if (transaction.getIsInSchool() == 0) {
            ArrayList<SpendingItem> items = new ArrayList<>();
            SpendingItem otherItem = new SpendingItem(context.getString(R.string.out_of_school_purchase),
                    1, transaction.getAmount());

            items.add(otherItem);
            adapter = new ItemAdapter(items);

            viewHolder.storeNameText.setText(transaction.getMerchantName().toUpperCase());
        } else {
            adapter= new ItemAdapter(transaction.getItems());
            viewHolder.storeNameText.setText(transaction.getStoreName().toUpperCase());
        }

        // Status 3 is shown as a reversal. The reversal label is appended to the time, the final
        // 10 characters are coloured red, the amount reads zero, the limit label is hidden and the
        // inner rows show negated copies.
        if (transaction.getStatus() == 3) {
            date += " " + context.getString(R.string.reversal);
            Spannable spannable = new SpannableString(date);
            int index = date.length() - 10;
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.red_color)), index, date.length(), 0);
            viewHolder.timeText.setText(spannable);
            viewHolder.amountText.setText(CommonUtils.formatNumberWithPrefix("", 0.0, 2));
            viewHolder.limitExceededText.setVisibility(View.GONE);
            adapter.setShowReversal(true);
        } else {
            // Outside a reversal, a non-zero type with positive emergency funds adds an uppercased
            // emergency label in red to the time. It also shows the limit label with the allowance
            // divided by 100 and formatted to two decimals.
            if (transaction.getType() != 0 && transaction.getEmergencyFunds() > 0) {
                String emergencyLabel = "";
                if(context != null) {
                    emergencyLabel = context.getString(R.string.emergency).toUpperCase();
                    viewHolder.limitExceededText.setVisibility(View.VISIBLE);
                    viewHolder.limitExceededText.setText(context.getString(R.string.daily_allowance_limit_label, CommonUtils.formatNumberWithPrefix("", transaction.getAllowance() / 100.0F, 2)));
                }
                // buildHighlightedText adds a space of its own, so two spaces end up between the
                // time and the label.
                Spannable emergencySpannable = buildHighlightedText(date + " ", emergencyLabel, R.color.red_color);
                viewHolder.timeText.setText(emergencySpannable);
            } else {
                viewHolder.timeText.setText(date);
                viewHolder.limitExceededText.setVisibility(View.GONE);
            }

            viewHolder.amountText.setText(CommonUtils.formatNumberWithPrefix("", transaction.getAmount() / 100.0F, 2));
            adapter.setShowReversal(false);
        }

        // A new adapter is attached on every bind, which replaces whatever items the recycled row
        // showed before.
        viewHolder.itemList.setAdapter(adapter);
    }

    /**
     * Joins the prefix and highlight with a space and colours only the highlight, whose start is
     * the total length minus the highlight length. For example, a 15-character prefix and a
     * 9-character highlight give 25 characters with the span from 16 to 25. An empty highlight
     * gives a zero-length span.
     */
    private Spannable buildHighlightedText(String prefix, String highlight, int colorId) {
        String fullText = String.format("%s %s", prefix, highlight);
        Spannable spannable = new SpannableString(fullText);
        int index = fullText.length() - highlight.length();
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorId)), index, fullText.length(), 0);
        return spannable;
    }

    /**
     * Starts from the SB card colour and short label, and switches to another for the CONCESSION
     * and EZLINK type strings. Null or unknown types keep the default. The chosen colour is used
     * for the badge text and the stroke of the mutated drawable. That drawable then replaces the
     * solid background colour set first.
     */
    private void applyCardStyle(TransactionViewHolder viewHolder, SpendingTransaction transaction) {
        int backgroundColor = ContextCompat.getColor(context, R.color.mid_blue_color);
        String cardTypeText = context.getString(R.string.short_sb_card);

        if(transaction.getCardType() != null){
            switch(transaction.getCardType()){
                case "SBCard":
                    backgroundColor = ContextCompat.getColor(context, R.color.mid_blue_color);
                    cardTypeText = context.getString(R.string.short_sb_card);
                    break;
                case "CONCESSION":
                    backgroundColor = ContextCompat.getColor(context, R.color.yellow_color_1);
                    cardTypeText = context.getString(R.string.short_cc_card);
                    break;
                case "EZLINK":
                    backgroundColor = ContextCompat.getColor(context, R.color.green_color);
                    cardTypeText = context.getString(R.string.short_ezlink_card);
                    break;
            }
        }

        viewHolder.cardTypeText.setBackgroundColor(backgroundColor);

        // mutate so the stroke colour is not shared with other rows using the same resource
        GradientDrawable gd = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.bg_card_type).mutate();

        gd.setSize(context.getResources().getDimensionPixelOffset(R.dimen.d1), backgroundColor);
        gd.setStroke(context.getResources().getDimensionPixelOffset(R.dimen.d1), backgroundColor);

        viewHolder.cardTypeText.setText(cardTypeText);
        viewHolder.cardTypeText.setTextColor(backgroundColor);
        viewHolder.cardTypeText.setBackground(gd);
    }


    @Override
    public int getItemCount() {
        return transactions.size();
    }
}
