/*
 * Builds two parallel lists in the constructor, one editable entry and one display info per card
 * type, so index i of each list describes the same row. Each view holder binds a row in three
 * steps: it drops its listeners, fills the title, hint, number and switch from the info and entry,
 * and then reattaches the listeners. From then on, changes to the switch and the number field are
 * written straight into the bound entry object. getEntries hands that same list out, so the caller
 * sees every edit without the adapter copying anything.
 */
package com.renretia.smartbuddy.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.addchild.otp2.CardTypes;
import com.renretia.smartbuddy.model.CardTypeInfo;
import com.renretia.smartbuddy.model.user.adding.ChildCardEntry;

import java.util.ArrayList;
import java.util.Map;

/**
 * One row per card that can be linked besides the child's own card: a switch selects the card
 * and the field beside it takes its number. The entries keep what was entered; the caller reads
 * them back through getEntries.
 */
public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.CardViewHolder> {

    private Context context;
    /**
     * Filled in the same loop as infos, so the two lists always have the same size and
     * onBindViewHolder can pair them by position.
     */
    private ArrayList<ChildCardEntry> entries = new ArrayList<>();
    private ArrayList<CardTypeInfo> infos = new ArrayList<>();

    public CardListAdapter(Context context, CardTypes cardTypes) {
        this.context = context;
        if (cardTypes != null && cardTypes.getCardTypes() != null) {
            // Rows follow the iteration order of the map's entry set. A null CardTypes or a null
            // map leaves both lists empty, so getItemCount returns 0.
            for (Map.Entry<String, CardTypeInfo> cardType : cardTypes.getCardTypes().entrySet()) {
                // The entry is created from the info's own card type, not from the map key.
                String type = cardType.getValue().getCardType();
                entries.add(new ChildCardEntry(type));
                infos.add(cardType.getValue());
            }
        }
    }

    /**
     * Returns the field itself, not a copy, so the caller reads the entries exactly as the rows
     * last wrote them.
     */
    public ArrayList<ChildCardEntry> getEntries() {
        return entries;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_card_list, parent, false);
        return new CardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        // The same index is used for both lists, which relies on their having been filled
        // together.
        holder.bind(entries.get(position), infos.get(position));
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    class CardViewHolder extends RecyclerView.ViewHolder
            implements CompoundButton.OnCheckedChangeListener, TextWatcher {
        private TextView titleView;
        private CompoundButton selectSwitch;
        private EditText numberEdit;
        private ChildCardEntry entry;

        private CardViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.txt_card_type);
            selectSwitch = (CompoundButton) view.findViewById(R.id.sw_enable);
            numberEdit = (EditText) view.findViewById(R.id.edt_card_no);
        }

        private void bind(ChildCardEntry entry, CardTypeInfo info) {
            // Detached while the row is filled, so binding does not write back into the entry.
            this.entry = null;
            selectSwitch.setOnCheckedChangeListener(null);
            numberEdit.removeTextChangedListener(this);

            // A title resource of -1 means the info has none, and the name then comes from
            // CardTypes.getDisplayName for the card type.
            if (info.getCardTitleRes() != -1) {
                titleView.setText(info.getCardTitleRes());
            } else {
                titleView.setText(CardTypes.getDisplayName(info.getCardType(), context));
            }
            numberEdit.setHint(info.getHintRes());
            // getCardInfo is used without a null check. A null display number is shown as an empty
            // field.
            String number = entry.getCardInfo().getDisplayNumber();
            numberEdit.setText(number != null ? number : "");
            selectSwitch.setChecked(entry.isSelected());
            // The number field is editable only while the card is selected. onCheckedChanged keeps
            // the field in step when the user flips the switch later.
            numberEdit.setEnabled(entry.isSelected());

            // The new entry is set only after every view holds its values, so no listener call
            // made during binding can reach it.
            this.entry = entry;
            selectSwitch.setOnCheckedChangeListener(this);
            numberEdit.addTextChangedListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // entry is null while bind runs, so checked changes caused by binding itself are
            // ignored here.
            if (entry != null) {
                entry.setSelected(isChecked);
                numberEdit.setEnabled(isChecked);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each keystroke stores the whole current text as the display number, with no trimming
            // or checking.
            if (entry != null) {
                entry.getCardInfo().setDisplayNumber(s.toString());
            }
        }
    }
}
